/*
 * Prints size, MD5 and SHA1 checksums and file magic for one file, then passes it to
 * FileParser.extractData; a checksum failure prints a trace to stderr without stopping the report.
 */
package com.seldalor.sigbuster;

import java.io.File;

/**
 * This class is used to print out data about a file.
 */
public class VTScan {

	public static void scan(File f) {
		System.out.println("[General information]");
		System.out.println("Size               : " + f.length() + " bytes");
		try {
			System.out.println("MD5 checksum       : " + CheckSums.getMD5Checksum(f));
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
		try {
			System.out.println("SHA1 checksum      : " + CheckSums.getSHAChecksum(f));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		System.out.println("File magic         : "
				+ MagicParser.ResolveMagic(f));
		FileParser.extractData(f);
	}
}
