/*
 * Captures what VTScan.scan prints for a text file and for a built PE file, and checks the lines
 * of the report. It also checks that repeated scans leave no file descriptors open.
 */
package com.seldalor.sigbuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldalor.sigbuster.parsers.DBLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * The file report of VTScan.scan, with the databases loaded as the README example does.
 */
public class FileReportTest {

    private static String report(File f) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to a buffer while the scan runs, and the finally restores the real stream
        // even if scan throws.
        System.setOut(new PrintStream(out, true));
        try {
            VTScan.scan(f);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void reportShowsChecksumsMagicHeadersAndScanOnlyForPeFiles() throws Exception {
        // The database maps are static and shared by every test in this JVM, so they are emptied
        // before loading.
        DataBases.eps.clear();
        DataBases.noeps.clear();
        DataBases.magics.clear();
        DBLoader.initFull();
        File dir = Files.createTempDirectory("sigbuster").toFile();

        String text = report(Cli.write(dir, "abc.txt", "abc".getBytes()));
        String pe = report(Cli.write(dir, "upx.exe", Cli.pe32(Cli.UPX)));

        // These are the well-known MD5 and SHA-1 digests of "abc".
        assertTrue(text, text.contains("MD5 checksum       : 900150983CD24FB0D6963F7D28E17F72"));
        assertTrue(text, text.contains("SHA1 checksum      : A9993E364706816ABA3E25717850C26C9CD0D89D"));
        assertTrue(text, text.contains("File magic         : Unknown"));
        assertTrue(text, text.contains("The file abc.txt is not a valid PE file"));
        assertFalse(text, text.contains("[Packer signature results]"));
        assertFalse(text, text.contains("Scanning ->"));

        // pe32 pads the 17 code bytes to 0x200, which gives 0x200 + 0x200 = 1024 bytes.
        assertTrue(pe, pe.contains("Size               : 1024 bytes"));
        assertTrue(pe, pe.contains("File magic         : [Windows/DOS executable (MZ)]"));
        assertTrue(pe, pe.contains("PE Signature:    00004550"));
        assertTrue(pe, pe.contains("[Packer signature results]\nScanning -> upx.exe\nSignature found: [UPX 0.89.6"));
    }

    @Test
    public void reportClosesTheFilesItReads() throws Exception {
        File fds = new File("/proc/self/fd");
        // The count comes from /proc/self/fd, so the test is skipped where that folder does not
        // exist.
        Assume.assumeTrue(fds.isDirectory());
        File pe = Cli.write(Files.createTempDirectory("sigbuster").toFile(), "upx.exe", Cli.pe32(Cli.UPX));
        // One scan runs before counting, so descriptors opened only once, for example by class
        // loading, are already in the baseline.
        report(pe);
        int open = fds.list().length;

        for (int i = 0; i < 20; i++) {
            report(pe);
        }

        assertEquals(open, fds.list().length);
    }
}
