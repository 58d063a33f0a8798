/*
 * Gathers the byte helpers the scanner uses. getArrayFromSignature turns database pattern text
 * into bytes, with the shared wildcard byte standing for "??". The three compare methods then test
 * those patterns against file bytes through one private matcher. The rest cut, reverse and read
 * raw bytes as numbers, and name files as Settings.fullPath asks. wildcard is static state that
 * must be set before any pattern is converted or compared.
 */
package com.seldalor.sigbuster;

import com.seldalor.sigbuster.objects.AntiDebugHeader;
import com.seldalor.sigbuster.objects.ExploitHeader;

import java.io.File;
import java.util.Arrays;

/**
 * Static helpers for byte patterns, header fields and file names.
 */
public class HelpTools {

    /**
     * The byte that stands for "??" in a pattern. DBLoader sets it before any pattern is read.
     */
    public static byte wildcard;

    /**
     * Converts hex text such as "60BE" to its bytes.
     */
    public static byte[] hexToByte(String hex) {
        // An odd last digit is dropped by the halving, and a pair that is not hex throws
        // NumberFormatException; "60BE" gives 0x60 and 0xBE, which is stored as the signed byte
        // -66.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Converts a pattern line such as "signature = 60 BE ?? ??" to bytes, "??" becoming the
     * wildcard. A line with no bytes gives an empty array.
     */
    public static byte[] getArrayFromSignature(String line) {
        // Everything after the first "=" is kept, or the whole line when there is none, and all
        // whitespace is removed, so "60 BE ?? 8d" becomes "60BE??8d"; pairs are then read two
        // characters at a time, in upper or lower case.
        String hex = line.substring(line.indexOf("=") + 1).replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String pair = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = pair.equals("??") ? wildcard : hexToByte(pair)[0];
        }
        return bytes;
    }

    public static boolean compareArrays(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Upper-case hex, two digits a byte, in array order.
     */
    public static String byteToHex(byte[] data) {
        return SigBuster.bytesToHex(data);
    }

    /**
     * The name of the file, or its full path when -pfp is given.
     */
    public static String getFileName(File f) {
        return Settings.fullPath ? f.getAbsolutePath() : f.getName();
    }

    public static boolean compareBytesToSignature(byte[] data, Signature sig, int offset) {
        return matches(data, sig.getSignature(), offset);
    }

    public static boolean compareBytesToExploitSignature(byte[] data, ExploitHeader eh, int offset) {
        return matches(data, eh.getSignature(), offset);
    }

    public static boolean compareBytesToAntiDebugSignature(byte[] data, AntiDebugHeader ah, int offset) {
        return matches(data, ah.getSignature(), offset);
    }

    /**
     * True when the pattern lies within data at offset, a wildcard byte matching any byte.
     */
    private static boolean matches(byte[] data, byte[] pattern, int offset) {
        // Checked first so the loop never reads past the end of data: "60 ?? 57" fits at offset 1
        // of 00 60 FF 57 (1 + 3 <= 4), but not at offset 1 of three-byte data.
        if (offset + pattern.length > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            // Any pattern byte equal to wildcard matches. So at offset 1 the FF under "??" is
            // accepted, while offset 0 fails at once on 60 against 00.
            if (pattern[i] != wildcard && pattern[i] != data[offset + i]) {
                return false;
            }
        }
        return true;
    }

    public static double log2(double d) {
        return Math.log(d) / Math.log(2);
    }

    public static byte[] reverseBytes(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    /**
     * Copies length bytes from offset. A range outside data throws.
     */
    public static byte[] extractBytes(int offset, int length, byte[] data) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return bytes;
    }

    /**
     * Reads bytes that are most significant first as an unsigned number.
     */
    public static long unsignedIntToLong(byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending: {0x01, 0x4C} gives
            // 0x014C, and four 0xFF bytes give 4294967295, not -1; past eight bytes the earliest
            // ones are shifted out.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
