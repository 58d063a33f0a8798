/*
 * Scans files for known signatures, walking a target file or directory tree and passing each plain
 * file within the size limit to checkFile. checkFile reads the whole file into memory and parses
 * its header with JuupFileHeader. It then maps the entry point to a file offset and matches
 * entry-point signatures against up to 2300 bytes there, then matches the whole-file signatures at
 * every offset. Files with no hit can get an entropy test and be copied to the move directory. The
 * work reads the shared DataBases maps and Settings flags, and it updates the static counters and
 * each Signature's hitCount and detectedAlready fields.
 */
package com.seldalor.sigbuster;

import com.seldalor.sigbuster.headers.JuupFileHeader;
import com.seldalor.sigbuster.headers.PEHeader;
import com.seldalor.sigbuster.objects.AntiDebugHeader;
import com.seldalor.sigbuster.objects.ExploitHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The actual scanning engine for PE files.
 */
public class ScanEngine extends Thread {

    /**
     * Running totals across all calls. files counts files passed to checkFile after the size
     * filter, validPE those whose header parsed, detected those with at least one signature hit,
     * and entropyDetect those flagged by entropy alone; ShutdownHookThread reads them for the
     * summary.
     */
    public static int files = 0;
    public static int entropyDetect = 0;
    public static int validPE = 0;
    public static int detected = 0;

    //==== Empty constructor for thread  ====
    public ScanEngine() {

    } //constructor

    /**
     *  Does a recursive directory scan
     *
     * @param          f    Fileobject to be scanned
     */
    public static void checkTarget(File f) {
        
        // A plain file is scanned and counted only when the size limit is off or its length is at
        // most Settings.size; with size 1000, a 2000-byte file is skipped and not counted.
        if (f.isFile()) {
            if (!Settings.maxSize) {
                checkFile(f);
                files++;
            } else if (Settings.maxSize && Settings.size >= f.length()) {
                checkFile(f);
                files++;
            }
            
        } else if (f.isDirectory()) {
            // listFiles returns null when the directory can't be listed, so such a directory is
            // skipped without output.
            File[] filel = f.listFiles();
            if (filel == null) {
                return;
            }
            for (int i = 0; i < filel.length; i++) {
                File file = filel[i];
                if (file.isFile()) {
                    if (!Settings.maxSize) {
                        checkFile(file);
                        files++;
                    } else if (Settings.maxSize && Settings.size >= file.length()) {
                        checkFile(file);
                        files++;
                    }
                    
                } else {
                    // Anything that is not a plain file, including a subdirectory, goes back
                    // through checkTarget, so the walk goes depth first through the whole tree.
                    checkTarget(file);
                    
                }
            }
        }
    }

    /**
     * Does scanning of single file and loads file into byte array
     *
     * @param          f    File that is to be worked on.
     */
    public static void checkFile(File f) {

        // bytes starts as an empty array so the catch block can still write it out if opening or
        // reading the file fails.
        byte[] bytes = new byte[0];
        boolean fastHit = false;
        // counted records whether validPE was raised, so the catch block only lowers it for files
        // that got past header parsing.
        boolean counted = false;

        try {
            if (!Settings.quiet) {
                System.out.println("Scanning -> " + f.getName());
            }
            
            if (Settings.extendedDatabases) {
                System.out.println("FileType: " + MagicParser.ResolveMagic(f));
            }

            // The stream is closed before parsing; everything after this works on the in-memory
            // copy.
            try (FileInputStream fis = new FileInputStream(f)) {
                bytes = new byte[fis.available()]; //Reads the whole file into memory
                fis.read(bytes, 0, fis.available());
            }

            JuupFileHeader jfh = null;
            // Any Throwable from header construction marks the file as not PE and returns before
            // validPE is raised or any signature is tried.
            try {
                //Performs the header parsing for the file, and constructs the headerobject
                jfh = new JuupFileHeader(bytes);
            } catch (Throwable e) {
                if (!Settings.extraquiet) {
                    System.out.println("The file " + HelpTools.getFileName(f) + " is not a valid PE file");
                } 
                return;
            }
            validPE++;
            counted = true;

            if (Settings.printHeaders) {
                System.out.println(jfh.toString());
            }

            // The timer starts after parsing, so the printed time covers only the signature,
            // entropy and copy stages.
            long start = System.currentTimeMillis();

            boolean sigFound = false;

            int ep = 0;

            //Maps the entry point address to a file offset through the section that contains it
            for (int sectionIndex = 0; sectionIndex < jfh.sections.size(); sectionIndex++) {
                Section s = (Section) jfh.sections.get(sectionIndex);
                // Header fields are read by turning their bytes into a hex string and parsing it
                // base 16; a value above 0x7FFFFFFF makes parseInt throw, which lands in the outer
                // catch.
                int sOff = Integer.parseInt(HelpTools.byteToHex(s.getVirtualAddress()), 16);
                int sSize = Integer.parseInt(HelpTools.byteToHex(s.getVirtualSize()), 16);

                int epSoff = Integer.parseInt(HelpTools.byteToHex(jfh.ADDRESS_OF_ENTRY_POINT), 16);
                // The section holding the entry point gives its file offset as the raw-data
                // pointer plus the distance into the section: virtual address 0x1000, virtual size
                // 0x2000, raw pointer 0x400 and entry 0x1500 give ep = 0x400 + 0x500 = 0x900.
                if (epSoff - sOff >= 0 && epSoff < sOff + sSize) {
                    int pointerToRawData = Integer.parseInt(HelpTools.byteToHex(s.getPointerToRawData()), 16);
                    ep = pointerToRawData + (epSoff - sOff);
                    break;
                }
            }

            // An ep of zero here means no section contained the entry point, so the last section
            // is tried as a fallback.
            if (ep == 0) {
                Section s = (Section) jfh.sections.get(jfh.sections.size() - 1);
                int sOff = Integer.parseInt(HelpTools.byteToHex(s.getVirtualAddress()), 16);
                int sSize = Integer.parseInt(HelpTools.byteToHex(s.getVirtualSize()), 16);

                int epSoff = Integer.parseInt(HelpTools.byteToHex(PEHeader.ADDRESS_OF_ENTRY_POINT), 16);
                // For an entry point past the end of the last section, the raw pointer plus the
                // distance from the section start minus the section size is used: address 0x5000,
                // size 0x1000, raw 0x3000 and entry 0x6800 give 0x3000 + 0x1800 - 0x1000 = 0x3800.
                // Otherwise ep stays 0 and both entry-point stages are skipped.
                if (epSoff > sOff + sSize) {

                    int pointerToRawData = Integer.parseInt(HelpTools.byteToHex(s.getPointerToRawData()), 16);
                    ep = pointerToRawData + (epSoff - sOff) - sSize;
                } else {
                    if (!Settings.quiet) {
                        System.out.println("Entry point was not found in the file " + HelpTools.getFileName(f));
                    }
                }
            }

            int blength = 0;

            // The entry-point window holds at most 2300 bytes: a 10000-byte file with ep 9000 gets
            // a 1000-byte window. An ep past the end of the file gives a negative length, and the
            // array creation throws into the outer catch.
            if (bytes.length - ep > 2300) {
                blength = 2300;
            } else {
                blength = bytes.length - ep;
            }

            byte[] epf = new byte[blength];
            System.arraycopy(bytes, ep, epf, 0, blength);

            // eps is keyed by each signature's first byte, so only signatures starting with the
            // byte at the entry point are compared, each at window offset 0. ep is tested first so
            // epf[0] is not read for an unknown entry point; a nonzero ep with an empty window
            // throws into the outer catch.
            if (ep != 0 && DataBases.eps.get(new Byte(epf[0])) != null) {

                ArrayList sigList = (ArrayList) DataBases.eps.get(new Byte(epf[0]));

                int loopi = sigList.size();

                for (int i = 0; i < loopi; i++) {
                    Signature sig = (Signature) sigList.get(i);

                    boolean match = HelpTools.compareBytesToSignature(epf, sig, 0);

                    if (match) {
                        // hitCount belongs to the shared Signature object, so it accumulates
                        // across all scanned files for the final statistics.
                        sig.hitCount++;
                        sigFound = true;
                        if (!Settings.quiet) {
                            System.out.println("Signature found: " + sig.getSigName());
                        } else {
                            System.out.println(HelpTools.getFileName(f) + "\t" + sig.getSigName());
                        }
                        if (Settings.move != null && Settings.packDistribute) {
                            packDistribute(f, sig, bytes);
                        }
                        // In fast scan the first hit ends this loop, and fastHit makes every later
                        // matching stage skip as well.
                        if (Settings.fastScan) {
                            fastHit = true;
                            break;
                        }

                    }
                }
            }

            if (ep != 0 && DataBases.eps != null && (!fastHit)) {

                // Signatures filed under the HelpTools.wildcard key can't be selected by the
                // entry-point byte, so each one is compared against every known entry point.
                ArrayList sigList = (ArrayList) DataBases.eps.get(new Byte(HelpTools.wildcard));

                int loopi = 0;

                if (sigList != null) {
                    loopi = sigList.size();
                }
                for (int i = 0; i < loopi; i++) {
                    Signature sig = (Signature) sigList.get(i);

                    boolean match = HelpTools.compareBytesToSignature(epf, sig, 0);

                    if (match) {
                        sig.hitCount++;
                        sigFound = true;
                        if (!Settings.quiet) {
                            System.out.println("Signature found: " + sig.getSigName());
                        } else {
                            System.out.println(HelpTools.getFileName(f) + "\t" + sig.getSigName());
                        }
                        if (Settings.move != null && Settings.packDistribute) {
                            packDistribute(f, sig, bytes);
                        }
                        if (Settings.fastScan) {
                            fastHit = true;
                            break;
                        }
                    }
                }
            }

            if (!fastHit) {
                // Every offset of the file is tried against the noep signatures that start with
                // the byte found there, until a hit in fast scan.
                for (int i = 0; i < bytes.length && !fastHit; i++) {

                    // Only noep signatures whose first byte equals the byte at offset i are tried,
                    // and each is compared starting at i.
                    ArrayList sigList = (ArrayList) DataBases.noeps.get(new Byte(bytes[i]));

                    if (sigList != null) {

                        for (int k = 0; k < sigList.size(); k++) {
                            Signature sig = (Signature) sigList.get(k);
                            // detectedAlready stops a noep signature from being reported and
                            // counted more than once per file, even when its bytes recur at many
                            // offsets.
                            if (!sig.detectedAlready) {
                                boolean match = HelpTools.compareBytesToSignature(bytes, sig, i);

                                if (match && !sig.detectedAlready) {
                                    sig.hitCount++;
                                    sigFound = true;
                                    sig.detectedAlready = true;
                                    if (!Settings.quiet) {
                                        System.out.println("Signature found: " + sig.getSigName());
                                    } else {
                                        System.out.println(HelpTools.getFileName(f) + "\t" + sig.getSigName());
                                    }
                                    if (Settings.move != null && Settings.packDistribute) {
                                        packDistribute(f, sig, bytes);
                                    }
                                    if (Settings.fastScan) {
                                        fastHit = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without extended databases, an offset with no noep candidates needs no
                        // more work; with them, the exploit and antidebug lookups below still run
                        // for that offset.
                        if (!Settings.extendedDatabases) {
                            continue;
                        }
                    }

                    // Exploit and antidebug matches are only printed: they don't set sigFound or
                    // change any counter, and one can be printed once for each offset where it
                    // matches.
                    if (Settings.extendedDatabases) {
                        ArrayList exploitList = (ArrayList) DataBases.exploits.get(new Byte(bytes[i]));

                        if (exploitList != null) {

                            for (int k = 0; k < exploitList.size(); k++) {
                                ExploitHeader eh = (ExploitHeader) exploitList.get(k);

                                boolean match = HelpTools.compareBytesToExploitSignature(bytes, eh, i);

                                if (match) {
                                    if (!Settings.quiet) {
                                        System.out.println("Exploit detected: " + eh.getName());
                                    } else {
                                        System.out.println(HelpTools.getFileName(f) + "\t" + eh.getName());
                                    }
                                }
                            }
                        }

                        ArrayList antiDebugList = (ArrayList) DataBases.antidebugs.get(new Byte(bytes[i]));

                        if (antiDebugList != null) {

                            for (int k = 0; k < antiDebugList.size(); k++) {
                                AntiDebugHeader ah = (AntiDebugHeader) antiDebugList.get(k);

                                boolean match = HelpTools.compareBytesToAntiDebugSignature(bytes, ah, i);

                                if (match) {
                                    if (!Settings.quiet) {
                                        System.out.println("AntiDebug detected: " + ah.getName());
                                    } else {
                                        System.out.println(HelpTools.getFileName(f) + "\t" + ah.getName());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Resets the per-file detection flags for the next file
            Collection c = DataBases.noeps.values();
            Iterator it = c.iterator();

            while (it.hasNext()) {

                ArrayList sigList = (ArrayList) it.next();

                int loopi = sigList.size();

                // Signature objects are shared across files, so without clearing these flags a
                // noep signature found in one file would be skipped in every later file.
                for (int k = 0; k < loopi; k++) {
                    Signature sig = (Signature) sigList.get(k);
                    sig.detectedAlready = false;
                }
            }

            // A file with no signature hit gets the optional entropy test and, when a move
            // directory is set, a copy there under its own name; a file flagged only by entropy is
            // still copied here because entropy does not set sigFound.
            if (!sigFound) {
                if (Settings.entropy) {
                    checkEntropy(f, bytes);
                }

                if (Settings.move != null) {
                    try {
                        // The separator is appended to the shared Settings.move itself, so later
                        // calls find it already present and the path is never doubled.
                        if (!Settings.move.endsWith("/") && !Settings.move.endsWith("\\")) {
                            Settings.move = Settings.move + "/";
                        }

                        try (FileOutputStream fos = new FileOutputStream(Settings.move + f.getName())) {
                            fos.write(bytes);
                            fos.flush();
                        }

                        if (!Settings.quiet) {
                            System.out.println("The file was copied to " + Settings.move + f.getName());
                        }

                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                }
            } else {
                if (Settings.deleteDetected) {
                    // deleteOnExit only marks the file; it is removed when the JVM exits normally.
                    f.deleteOnExit();
                }
                // detected counts files, not hits: a file matching several signatures adds one.
                detected++;
            }

            long end = System.currentTimeMillis();

            if (!Settings.quiet) {
                System.out.println("Scan took " + (end - start) + "ms");
            }
        } catch (Exception e) {

            if (!Settings.quiet) {
                System.err.println("Unable to scan file, possibly corrupt PE file:");
                e.printStackTrace(System.err);
            }
            // Takes back the validPE count made after header parsing, if the file got that far.
            if (counted) {
                validPE--;
            }
            // A file that fails mid-scan is copied to the move directory with a .corrupt suffix;
            // if the failure came before the file was read, bytes is still the empty array and an
            // empty file is written.
            if (Settings.move != null) {
                try {
                    if (!Settings.move.endsWith("/") && !Settings.move.endsWith("\\")) {
                        Settings.move = Settings.move + "/";
                    }

                    String filename = Settings.move + f.getName();

                    filename = filename + ".corrupt";

                    try (FileOutputStream fos = new FileOutputStream(filename)) {
                        fos.write(bytes);
                        fos.flush();
                    }

                    if (!Settings.quiet) {
                        System.out.println("The file was copied to " + filename);
                    }
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Checks the entropy levels of the binary and checks if the binary is likely
     * to be packed. 
     * 
     * @param f The file object that is checked
     * @param bytes The files bytes
     */
    private static void checkEntropy(File f, byte[] bytes) {
        // Java bytes run from -128 to 127, so adding 128 maps each value onto a histogram index
        // from 0 to 255.
        int[] ccount = new int[256];
        for (int i = 0; i < bytes.length; i++) {
            ccount[bytes[i] + 128]++;
        }

        int totalc = bytes.length;

        double[] prob = new double[256];

        float ent = 0;

        // Each byte value's count divided by the file length gives its probability; for an empty
        // array 0/0 is NaN, which fails the test below, so ent stays 0.
        for (int j = 0; j < 256; j++) {
            prob[j] = (double) ccount[j] / totalc;
        }

        for (int i = 0; i < 256; i++) {
            // Values that never occur are skipped; each value that does occur adds p times
            // HelpTools.log2(1/p) to ent.
            if (prob[i] > 0.0) {
                ent += prob[i] * HelpTools.log2(1 / prob[i]);
            }
        }

        // Above 7.0 the file is counted in entropyDetect and reported under a name-only Signature
        // that is built here and never added to DataBases, so it does not appear in the hit
        // statistics.
        if (ent > 7.0F) {
            entropyDetect++;

            Signature sig = new Signature();
            sig.setSigName("[NoSig, Entropy suggests the file is packed]");

            if (Settings.move != null && Settings.packDistribute) {
                packDistribute(f, sig, bytes);
            }

            if (!Settings.quiet) {
                System.out.println("Signature found: [NoSig, Entropy suggests the file is packed]");
            } else {
                System.out.println(HelpTools.getFileName(f) + "\t[NoSig, Entropy suggests the file is packed]");
            }
        }
    }

    /**
     *  Distributes the detected files in directories named by signature name
     *
     * @param          f    File to save
     * @param          sig  Signature that detected the file
     * @param          bytes Bytes for the file
     */
    private static void packDistribute(File f, Signature sig, byte[] bytes) {
        try {
            if (!Settings.move.endsWith("/") && !Settings.move.endsWith("\\")) {
                Settings.move = Settings.move + "/";
            }

            String signame = sig.getSigName();

            // replaceAll takes a regex, but >, / and : have no special meaning there, so each is
            // removed literally; the trimmed result names a directory directly under the move
            // path.
            signame = signame.replaceAll(">", ""); //Strips characters that can't be used on some OS'es in the directory name
            signame = signame.replaceAll("/", "");
            signame = signame.replaceAll(":", "");

            String filename = Settings.move + signame;
            filename = filename.trim();

            File dir = new File(filename);
            // mkdir creates only the last level of the path, so if the move directory itself is
            // absent the write below throws into the catch; after creating the directory, the
            // current thread pauses 250 ms before writing.
            if (!dir.exists()) {
                dir.mkdir();
                sleep(250);
            }

            filename = filename + "/" + f.getName();

            // A file with the same name already in that directory is overwritten.
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                fos.write(bytes);
                fos.flush();
            }

        } catch (Throwable t) {
            // Any failure is printed and swallowed, so the scan of the current file continues with
            // its next signature or stage.
            t.printStackTrace(System.out);
        }
    }
}
