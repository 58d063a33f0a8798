/*
 * Runs SigBuster's main in a child JVM through Cli, each test in its own temporary folder that
 * holds the shipped databases. It checks the printed text or the files left behind. Most tests
 * scan the folder from scanFolder: upx.exe matches the UPX entry and marker patterns, plain.exe is
 * a valid PE with no hit, and notes.txt is not a PE. Counts in the expected lines, such as the
 * numbers of loaded signatures, follow from the shipped database files.
 */
package com.seldalor.sigbuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.junit.Test;

/**
 * Runs SigBuster's main as a user does and checks what it prints and does.
 */
public class SigBusterTest {

    @Test
    public void scanPrintsSignaturesNotPeLineAndSummary() throws Exception {
        File work = Cli.work();
        File target = new File(work, "scan");
        Cli.write(target, "upx.exe", Cli.pe32(Cli.UPX));
        Cli.write(target, "notes.txt", "just text".getBytes());
        // A PE32+ file, whose 240-byte optional header puts the section table 16 bytes later.
        ByteBuffer pe64 = ByteBuffer.wrap(Cli.pe32(Cli.UPX)).order(ByteOrder.LITTLE_ENDIAN);
        // Machine AMD64, a 0xF0-byte optional header and magic 0x20B; the entry point field stays
        // at 0x68 in both formats.
        pe64.putShort(0x44, (short) 0x8664).putShort(0x54, (short) 0xF0).putShort(0x58, (short) 0x20B);
        // The 40-byte section header moves from 0x138 to 0x58 + 0xF0 = 0x148.
        System.arraycopy(pe64.array(), 0x138, pe64.array(), 0x148, 40);
        Cli.write(target, "upx64.exe", pe64.array());

        String out = Cli.run(work, "-f", "scan");

        assertTrue(out, out.contains("Loaded 6 EPO signatures into ScanEngine."));
        assertTrue(out, out.contains("Scanning -> upx.exe\nSignature found: [UPX 0.89.6"));
        assertTrue(out, out.contains("Scanning -> upx64.exe\nSignature found: [UPX 0.89.6"));
        assertTrue(out, out.contains("Signature found: [UPX packed (UPX! marker)]"));
        assertTrue(out, out.contains("The file notes.txt is not a valid PE file"));
        // Of the three files, upx.exe and upx64.exe are PE; both carry the marker, so its hit
        // count is 2.
        assertTrue(out, out.contains("Scanned total 3, of which 2 were valid PE files."));
        assertTrue(out, out.contains("Of the valid 2 files 2 got stamped with a signature."));
        assertTrue(out, out.contains("2\t[UPX packed (UPX! marker)]"));
    }

    @Test
    public void scanWithoutSignatureDatabaseAborts() throws Exception {
        File work = Cli.work();
        new File(work, "signatures.sdb").delete();

        String out = Cli.run(work, "-f", ".");

        assertTrue(out, out.contains("Unable to locate signature database, aborting."));
        assertFalse(out, out.contains("Scanning ->"));
        // The timing line is still printed after the abort, and up to five digits are accepted.
        assertTrue(out, out.matches("(?s).*Directory scan took \\d{1,5}ms.*"));
    }

    /** A folder with a detected PE, an undetected PE and a text file. */
    private static File scanFolder(File work) throws Exception {
        File target = new File(work, "scan");
        // The extra bytes after the UPX code and the IsDebuggerPresent name give the -ed scan
        // something to find.
        Cli.write(target, "upx.exe", Cli.pe32(Cli.UPX + "26060900" + HelpTools.byteToHex("IsDebuggerPresent".getBytes())));
        Cli.write(target, "plain.exe", Cli.pe32("9090C3"));
        Cli.write(target, "notes.txt", "just text".getBytes());
        return target;
    }

    /** A PE whose entry point lies past the end of the file, so its scan fails. */
    private static void writeBroken(File target) throws Exception {
        byte[] broken = Cli.pe32("9090C3");
        // Entry point RVA 0x90000000 lies far outside the only section, which spans 0x1000 to
        // 0x1200.
        ByteBuffer.wrap(broken).order(ByteOrder.LITTLE_ENDIAN).putInt(0x68, 0x90000000);
        Cli.write(target, "broken.exe", broken);
    }

    @Test
    public void usageOnNoArgumentsUnknownOptionsAndMissingValues() throws Exception {
        File work = Cli.work();
        // No arguments, an unknown option, and -f, -m and -maxSize with no value after them must
        // each print the syntax before startup.
        String[][] runs = {{}, {"-x"}, {"-f"}, {"-m"}, {"-maxSize"}};
        for (String[] args : runs) {
            String out = Cli.run(work, args);
            assertTrue(out, out.contains("Syntax: java -jar SigBuster.jar <options> -f <target>"));
            assertFalse(out, out.contains("starting up"));
        }
    }

    @Test
    public void noTargetStillPrintsTheSummary() throws Exception {
        String out = Cli.run(Cli.work(), "-q");

        assertTrue(out, out.contains("No targets to scan."));
        assertTrue(out, out.matches("(?s).*Directory scan took \\d{1,5}ms.*"));
        assertTrue(out, out.contains("Scanned total 0, of which 0 were valid PE files."));
    }

    @Test
    public void printHeadersDumpsDosPeAndSectionHeaders() throws Exception {
        File work = Cli.work();
        scanFolder(work);

        String out = Cli.run(work, "-printheaders", "-f", "scan/plain.exe");

        assertTrue(out, out.contains("[ DOS HEADER ]"));
        assertTrue(out, out.contains("PE Signature:    00004550"));
        // 014C and 00001000 are the machine and entry point that Cli.pe32 writes.
        assertTrue(out, out.contains("Machine:    014C (Intel386)"));
        assertTrue(out, out.contains("Address of Entry Point:    00001000"));
        // The eight-byte name field holds ".text" followed by three zero bytes.
        assertTrue(out, out.contains("Section name:    2E74657874000000 (.text"));
    }

    @Test
    public void extendedDatabasesNameTheTypeAndFindExploitsAndAntiDebug() throws Exception {
        File work = Cli.work();
        scanFolder(work);

        String out = Cli.run(work, "-ed", "-f", "scan");

        assertTrue(out, out.contains("Loaded 11 MagicByte signatures into ScanEngine."));
        assertTrue(out, out.contains("Loaded 1 Exploit signatures into ScanEngine."));
        assertTrue(out, out.contains("Loaded 2 AntiDebug signatures into ScanEngine."));
        assertTrue(out, out.contains("Scanning -> upx.exe\nFileType: [Windows/DOS executable (MZ)]"));
        // The file type is reported for notes.txt too, even though it is not a PE.
        assertTrue(out, out.contains("Scanning -> notes.txt\nFileType: Unknown"));
        assertTrue(out, out.contains("Exploit detected: [WMF SetAbortProc escape (CVE-2005-4560)]"));
        assertTrue(out, out.contains("AntiDebug detected: [IsDebuggerPresent]"));
    }

    @Test
    public void moveCopiesUndetectedFilesAndMarksCorruptOnes() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);
        writeBroken(target);
        File moved = new File(work, "moved");
        moved.mkdir();

        Cli.run(work, "-m", "moved", "-f", "scan");

        // Only files without a hit are copied: plain.exe as it is, and broken.exe, whose scan
        // fails, with ".corrupt" added to its name; upx.exe has hits and is not copied.
        assertTrue(new File(moved, "plain.exe").exists());
        assertTrue(new File(moved, "broken.exe.corrupt").exists());
        assertFalse(new File(moved, "upx.exe").exists());
    }

    @Test
    public void packDistributeSortsDetectedFilesBySignature() throws Exception {
        File work = Cli.work();
        scanFolder(work);
        File moved = new File(work, "moved");
        moved.mkdir();

        Cli.run(work, "-o", "-m", "moved", "-f", "scan");

        // With -o a file goes into one folder for each signature it matched, so upx.exe appears
        // twice.
        assertTrue(new File(moved, "[UPX packed (UPX! marker)]/upx.exe").exists());
        // The folder name drops "/" and ">" from the signature name, so "1.02 / 1.05" becomes
        // "1.02  1.05" and "->" becomes "-".
        assertTrue(new File(moved, "[UPX 0.89.6 - 1.02  1.05 - 2.90 - Markus Oberhumer & Laszlo Molnar]/upx.exe").exists());
        assertTrue(new File(moved, "plain.exe").exists());
    }

    @Test
    public void fastScanStopsAtTheFirstHitOfEachFile() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);
        // two.exe's entry code matches nothing, so only the marker after it can hit.
        Cli.write(target, "two.exe", Cli.pe32("9090C3" + HelpTools.byteToHex("UPX!....Rich".getBytes())));

        String out = Cli.run(work, "-fast", "-f", "scan");

        // A split limit of -1 keeps trailing empty parts, so a match at the very end still counts.
        // Exactly two hits means upx.exe stops after its entry pattern and two.exe gives the
        // marker.
        assertEquals(out, 2, out.split("Signature found:", -1).length - 1);
        assertTrue(out, out.contains("Signature found: [UPX 0.89.6"));
        assertTrue(out, out.contains("Signature found: [UPX packed (UPX! marker)]"));
    }

    @Test
    public void quietPrintsTabDelimitedHitsAndExtraQuietDropsTheRest() throws Exception {
        File work = Cli.work();
        scanFolder(work);

        String quiet = Cli.run(work, "-q", "-f", "scan");
        String extraQuiet = Cli.run(work, "-qq", "-f", "scan");

        for (String out : new String[] {quiet, extraQuiet}) {
            assertTrue(out, out.contains("upx.exe\t[UPX packed (UPX! marker)]"));
            assertFalse(out, out.contains("Scanning ->"));
        }
        // -q keeps the not-PE lines and the statistics but drops the Scanning lines; -qq drops
        // those as well.
        assertTrue(quiet, quiet.contains("not a valid PE file"));
        assertTrue(quiet, quiet.contains("Signature hit statistics:"));
        assertFalse(extraQuiet, extraQuiet.contains("not a valid PE file"));
        assertFalse(extraQuiet, extraQuiet.contains("Scanned total"));
    }

    @Test
    public void entropyFlagsPackedLookingFilesWithoutSignature() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);
        byte[] random = new byte[65536];
        // A fixed seed makes the random bytes, and so their entropy, the same on every run.
        new Random(1).nextBytes(random);
        Cli.write(target, "random.exe", Cli.pe32("90" + HelpTools.byteToHex(random)));

        String out = Cli.run(work, "-e", "-f", "scan");

        assertTrue(out, out.contains("Scanning -> random.exe\nSignature found: [NoSig, Entropy suggests the file is packed]"));
        assertTrue(out, out.contains("Additionally, entropy detected 1 files to be packed"));
        // There are three valid PEs: upx.exe is found by signature and random.exe by entropy, so 2
        // of 3 gives 66.66667%.
        assertTrue(out, out.contains("Detection rate is 66.66667% when entropy is taken into account."));
    }

    @Test
    public void fullPathNamesFilesByTheirPath() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);

        String out = Cli.run(work, "-pfp", "-q", "-f", "scan");

        assertTrue(out, out.contains(new File(target, "upx.exe").getAbsolutePath() + "\t[UPX packed"));
        assertTrue(out, out.contains("The file " + new File(target, "notes.txt").getAbsolutePath() + " is not"));

        // The copies made by -o and -m keep the file's own name.
        writeBroken(target);
        File moved = new File(work, "moved");
        moved.mkdir();
        Cli.run(work, "-pfp", "-o", "-m", "moved", "-f", "scan");
        assertTrue(new File(moved, "[UPX packed (UPX! marker)]/upx.exe").exists());
        assertTrue(new File(moved, "broken.exe.corrupt").exists());
    }

    @Test
    public void maxSizeSkipsLargerFiles() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);
        // large.exe has 17 + 4096 code bytes after the 0x200 header, 4625 bytes in all, which is
        // above 2000; the other files are 1024 bytes.
        Cli.write(target, "large.exe", Cli.pe32(Cli.UPX + HelpTools.byteToHex(new byte[4096])));

        String out = Cli.run(work, "-maxSize", "2000", "-f", "scan");

        assertFalse(out, out.contains("large.exe"));
        // A skipped file is not counted at all, so notes.txt, upx.exe and plain.exe make 3.
        assertTrue(out, out.contains("Scanned total 3, of which 2 were valid PE files."));
    }

    @Test
    public void deleteDetectedRemovesDetectedFilesAtExit() throws Exception {
        File work = Cli.work();
        File target = scanFolder(work);

        Cli.run(work, "-dd", "-f", "scan");

        // Checked after the child JVM has exited, by which time the delete at exit has run.
        assertFalse(new File(target, "upx.exe").exists());
        assertTrue(new File(target, "plain.exe").exists());
    }
}
