/*
 * Loads the signature maps once for the class, after emptying them, then checks how initNormal
 * files them. The other tests build patterns themselves or parse bytes made by Cli.pe32.
 */
package com.seldalor.sigbuster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldalor.sigbuster.exceptions.InvalidPEFileException;
import com.seldalor.sigbuster.headers.JuupFileHeader;
import com.seldalor.sigbuster.parsers.DBLoader;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the scan rests on: patterns, matching, the database split and the header checks.
 */
public class ScanRulesTest {

    @BeforeClass
    public static void loadSignatures() {
        // Emptied first because the maps are static and another test class may already have filled
        // them.
        DataBases.eps.clear();
        DataBases.noeps.clear();
        DBLoader.initNormal();
    }

    private static Signature signature(String line) {
        // Only the pattern bytes are set; the name stays unset, and the compare methods never read
        // it.
        Signature sig = new Signature();
        sig.setSignature(HelpTools.getArrayFromSignature(line));
        return sig;
    }

    @Test
    public void patternLinesBecomeBytesWithWildcards() {
        byte[] bytes = HelpTools.getArrayFromSignature("signature = 60 BE ?? 8d");
        assertArrayEquals(new byte[] {0x60, (byte) 0xBE, HelpTools.wildcard, (byte) 0x8D}, bytes);
        // The wildcard value is set by DBLoader, which loadSignatures runs.
        assertEquals((byte) 0xAE, HelpTools.wildcard);
        // A line with nothing after "=" leaves an empty string and so gives an empty array.
        assertEquals(0, HelpTools.getArrayFromSignature("signature = ").length);
    }

    @Test
    public void wildcardsMatchAnyByteAndPatternsStayInsideTheData() {
        Signature sig = signature("signature = 60 ?? 57");
        byte[] data = HelpTools.hexToByte("0060FF57");
        assertTrue(HelpTools.compareBytesToSignature(data, sig, 1));
        assertFalse(HelpTools.compareBytesToSignature(data, sig, 0));
        assertFalse(HelpTools.compareBytesToSignature(HelpTools.hexToByte("0060FF"), sig, 1));
    }

    @Test
    public void signaturesAreSplitByEpOnlyAndFiledByFirstByte() {
        // The maps hold lists keyed by a pattern's first byte, and a pattern that starts with "??"
        // is filed under the wildcard byte itself.
        assertEquals("[UPX 0.89.6 - 1.02 / 1.05 - 2.90 -> Markus Oberhumer & Laszlo Molnar]",
                ((Signature) ((ArrayList) DataBases.eps.get(new Byte((byte) 0x60))).get(0)).getSigName());
        assertEquals("[Microsoft Visual C++ 7.0 - 7.1 (SEH prolog)]",
                ((Signature) ((ArrayList) DataBases.eps.get(new Byte(HelpTools.wildcard))).get(0)).getSigName());
        assertEquals("[UPX packed (UPX! marker)]",
                ((Signature) ((ArrayList) DataBases.noeps.get(new Byte((byte) 0x55))).get(0)).getSigName());
        assertFalse(DataBases.noeps.containsKey(new Byte((byte) 0x60)));
    }

    @Test
    public void headerParsingRejectsFilesWithoutMzOrPeSignature() throws Exception {
        byte[] pe = Cli.pe32("90");
        new JuupFileHeader(pe);
        // sections is static and holds what the last parse found: one section for pe32.
        assertEquals(1, JuupFileHeader.sections.size());

        byte[] noMz = pe.clone();
        noMz[0] = 'Z';
        byte[] badPe = pe.clone();
        // 0x41 is the second byte of the little-endian 0x4550 signature, the "E" of "PE".
        badPe[0x41] = 'X';
        for (byte[] bytes : new byte[][] {noMz, badPe}) {
            try {
                new JuupFileHeader(bytes);
                fail("accepted a file that is not a PE");
            } catch (InvalidPEFileException expected) {
            }
        }
    }
}
