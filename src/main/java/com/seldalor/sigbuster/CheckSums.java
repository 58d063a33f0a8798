/*
 * Hashes a file's whole content with MessageDigest, as MD5 or SHA-1, and turns the digest into hex
 * through HelpTools.byteToHex.
 */
package com.seldalor.sigbuster;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Checksums of a file's bytes, in upper-case hex.
 */
public class CheckSums {

    public static String getMD5Checksum(File f) throws Exception {
        return checksum(f, "MD5");
    }

    public static String getSHAChecksum(File f) throws Exception {
        return checksum(f, "SHA-1");
    }

    private static String checksum(File f, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // The whole file is read into memory at once, and a file that can't be read throws instead
        // of giving a value.
        return HelpTools.byteToHex(md.digest(Files.readAllBytes(f.toPath())));
    }
}
