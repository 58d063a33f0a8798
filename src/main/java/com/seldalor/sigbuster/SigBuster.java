/*
 * Command-line entry point for a packer signature scanner. main parses flags into the static
 * Settings fields and may download fresh database files. It then loads signatures through DBLoader
 * and hands the target path to ScanEngine.checkTarget. Settings is shared global state, so
 * parseArguments must run before anything reads it. The static helpers turn bytes into uppercase
 * two-digit hex text.
 */
package com.seldalor.sigbuster;

import com.seldalor.sigbuster.parsers.DBLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** 
 * SigBuster - a PE executable packer signature scanner
 * <p>
 * This is a small signature scanner for the different executable packers.
 * </p>
 * SigBuster can read PEiD's signatures too :-)
 */
public class SigBuster extends Thread {

	/**
	 * The SigBuster version 
	 */
	private static final String VERSION = "1.1.0";
	
	/**
	 * Stamped in main just before the databases load, so elapsed time measured from it covers
	 * database loading and scanning but not the signature downloads.
	 */
	public static long start = 0;
	public static long end = 0;
	
	public static void main(String[] args) {
		// Arguments are parsed before the shutdown hook is registered, so the exits for empty or
		// malformed arguments happen without the hook, while the later exit for a missing target
		// runs it.
		parseArguments(args);

		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
		System.out.println("SigBuster version " + VERSION + " starting up. Happy hunting!");
		
		// The four downloads run one after another and each reports its own failure, so a failed
		// file keeps its old copy while the others are still replaced; all of them finish before
		// database initialization starts.
		if (Settings.update) {
			updateSignatures("http://updates.sigscan.example/updates/sigbuster/signatures.sdb", "signatures.sdb");
			updateSignatures("http://updates.sigscan.example/updates/sigbuster/magic.sdb", "magic.sdb");
			updateSignatures("http://updates.sigscan.example/updates/sigbuster/exploits.sdb", "exploits.sdb");
			updateSignatures("http://updates.sigscan.example/updates/sigbuster/antidebug.sdb", "antidebug.sdb");
		}

		start = System.currentTimeMillis();
		if(!Settings.quiet)
			System.out.println("Initializing databases...");
		
		// Without -ed only the normal set is loaded and only its count is printed; with -ed the
		// full set is loaded and three more counts follow unless quiet.
		if (!Settings.extendedDatabases) {
			DBLoader.initNormal();
		} else {
			DBLoader.initFull();
		}
		
		if(!Settings.quiet) {
			System.out.println("Loaded " + DBLoader.cSignatures + " EPO signatures into ScanEngine.");
		}
		
		if (Settings.extendedDatabases && !Settings.quiet) {
			System.out.println("Loaded " + DBLoader.cMagics + " MagicByte signatures into ScanEngine.");
			System.out.println("Loaded " + DBLoader.cExploits + " Exploit signatures into ScanEngine.");
			System.out.println("Loaded " + DBLoader.cAntiDebug + " AntiDebug signatures into ScanEngine.");
		}

		// check if user provided a target to scan
		if (Settings.target == null) {
			// Reached, for example, by running with -u alone: the databases are downloaded and
			// loaded, then the program exits with status 0 without scanning.
			System.out.println("No targets to scan.");
			System.exit(0);
		}
		
		// create new File object
		File f = new File(Settings.target);
		ScanEngine.checkTarget(f);
		
	}
	
	/**
	 * Walks args with an explicit index because an option takes either zero or one following
	 * value; a later repeat overwrites the earlier one, so -f a -f b scans b.
	 */
	private static void parseArguments(String[] args) {
		// check that we have arguments and print out help
		// if no arguments supplied
		if (args == null || args.length == 0) {
			usage();
			System.exit(0);
		}

		String param;
		// each branch advances the index past the option and its value
		int i = 0;
		loop:
		while (i < args.length) {
			param = args[i];
			if (param.equals("-f")) {
				i++;
				String target = null;
				// A trailing -f with no value makes args[i] throw, which prints usage and exits
				// with status 0.
				try {
					target = args[i];
					i++;
				} catch (ArrayIndexOutOfBoundsException aiobe) {
					usage();
					System.exit(0);
				}

				Settings.target = target;
				continue loop;
			} else if (param.equals("-r")) {
				Settings.recursive = true;
				i++;
				continue loop;
			} else if (param.equals("-ed")) {
				Settings.extendedDatabases = true;
				i++;
				continue loop;
			} else if (param.equals("-pfp")) {
				Settings.fullPath = true;
				i++;
				continue loop;
			}
			else if (param.equals("-u")) {
				Settings.update = true;
				i++;
				continue loop;
			}
			else if (param.equals("-dd")) {
				Settings.deleteDetected= true;
				i++;
				continue loop;
			} else if (param.equals("-o")) {
				Settings.packDistribute = true;
				i++;
				continue loop;
			} else if (param.equals("-printheaders")) {
				Settings.printHeaders = true;
				i++;
				continue loop;
			} else if (param.equals("-m")) {
				i++;
				String move = null;
				try {
					move = args[i];
					i++;
				} catch (ArrayIndexOutOfBoundsException aiobe) {
					usage();
					System.exit(0);
				}

				Settings.move = move;
				continue loop;
			} else if (param.equals("-fast")) {
				Settings.fastScan = true;
				i++;
				continue loop;
			} else if (param.equals("-q")) {
				Settings.quiet = true;
				i++;
				continue loop;
			} else if (param.equals("-qq")) {
				Settings.quiet = true;
				Settings.extraquiet = true;
				i++;
				continue loop;
			} else if (param.equals("-e")) {
				Settings.entropy = true;
				i++;
				continue loop;
			} else if (param.equals("-maxSize")) {
				i++;
				String size = null;
				try {
					size = args[i];
					Settings.maxSize = true;
					// The value must parse as a whole long: -maxSize 5000 sets size to 5000, while
					// 5k or a missing value prints usage and exits with status 0.
					Settings.size = Long.parseLong(size);
					i++;
					continue loop;
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException aiobe) {
					usage();
					System.exit(0);
					continue loop;
				}

			} else {
				// Any unrecognized token prints usage and exits with status -1; this includes a
				// stray value such as b in -f a b.
				usage();
				System.exit(-1);
			}
		}

	}
	
	
	/**
	 * Streams urlString into filename plus .part and moves it over filename only after the whole
	 * body is read and both streams are closed, so a failed download leaves the existing database
	 * untouched.
	 */
	private static void  updateSignatures(String urlString, String filename){
		boolean success = false;		
		// The download goes to a .part file that replaces the database only once it is complete.
		File part = new File(filename + ".part");
		try{
			URL url = new URL(urlString);
            	try (InputStream in = url.openStream();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
			byte[] b = new byte[4096];
			int numbytes=0;
			// read returns -1 at end of stream, and each write copies only the numbytes actually
			// filled, so a final read of 100 bytes writes 100, not 4096.
			while ((numbytes = in.read(b, 0, b.length)) != -1) {
				out.write(b, 0, numbytes);
			}
            	}

            	Files.move(part.toPath(), new File(filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
            	success = true;

		} catch(Throwable t){
			t.printStackTrace(System.out);
			part.delete();
			success = false;
		}
		// Failure is reported on stderr even in quiet mode; only the success line is suppressed by
		// -q.
		if(!success) {
			System.err.println("Couldn't update the " + filename + ", continuing with the old one.");
		} else {
			if(!Settings.quiet)
			System.out.println(filename + " updated successfully.");			
		}

	}
	
	private static void usage() {
		System.out.println("SigBuster version " + VERSION);
		System.out.println("Author: Alex Sample (author@sigscan.example)");
		System.out.println("Syntax: java -jar SigBuster.jar <options> -f <target>\r\n");
		System.out.println("-f <target>          Specify a target file or directory to scan.");
		System.out.println("");
		System.out.println("-printheaders        This prints out the DOS and PE headers for");
		System.out.println("                     each of the PE files it scans.");
		System.out.println("");
		System.out.println("-m <folder>          Copy undetected files to <folder>");
		System.out.println("");
		System.out.println("-fast                Fast scan. Moves to next file on first hit.");
		System.out.println("");
		System.out.println("-o                   Copy binaries to directories named after the packer.");
		System.out.println("                     Works with the -m switch");
		System.out.println("");
		System.out.println("-q                   Quiet mode. Will print out only tab delimited hit messages");
		System.out.println("                     like <filename><tab><signature>");
		System.out.println("                     Also statistics will be shown at the end of the scan. If you");
		System.out.println("                     do not want to see the statistics, use -qq");
		System.out.println("");
		System.out.println("-e                   Calculate entropy to try to see whether the file is packed or not.");
		System.out.println("");
		System.out.println("-pfp                 Shows full path/filename in all modes.");
		System.out.println("");
		System.out.println("-maxSize <number>    Allows you to set the maximum filesize to be scanned.");
		System.out.println("");
		System.out.println("-dd\t\t\t\t\t Delete all files that are detected :)");
		System.out.println("");
		System.out.println("-ed                  Include Extended Databases: magicbyte, exploit and anti-debug");
		System.out.println("");
		System.out.println("NOTES:");
		System.out.println("SigBuster can read the syntax that is used in PEiD");
		System.out.println("external signature database.");
		System.out.println("If you have any suggestions / bugreports please contact me at");
		System.out.println("author@sigscan.example");
	}
	
	/**
	 * The byte is sign-extended to int, shifted with >>> and masked to four bits, so negative
	 * bytes still give two digits: (byte)0xA7 gives high 10 and low 7, so "A7".
	 */
	public static String byteToHex(byte data){
		StringBuffer buf = new StringBuffer();
		buf.append(toHexChar((data >>> 4) & 0x0F));
		buf.append(toHexChar(data & 0x0F));
		return buf.toString();
	}
	
	public static String bytesToHex(byte[] data){
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < data.length; i++){
			buf.append(byteToHex(data[i]));			
		}
		return(buf.toString());
	} 
	
	/**
	 * Maps 0 to 9 to digits and 10 to 15 to uppercase A to F; byteToHex masks its input into that
	 * range.
	 */
	public static char toHexChar(int i){
		if((0 <= i) && (i <= 9))
			return (char)('0' + i);
		else
			return (char)('A' + (i-10));
	}
	
}
