package com.seldalor.sigbuster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

        String out = Cli.run(work, "-f", "scan");

        assertTrue(out, out.contains("Loaded 6 EPO signatures into ScanEngine."));
        assertTrue(out, out.contains("Scanning -> upx.exe\nSignature found: [UPX 0.89.6"));
        assertTrue(out, out.contains("Signature found: [UPX packed (UPX! marker)]"));
        assertTrue(out, out.contains("The file notes.txt is not a valid PE file"));
        assertTrue(out, out.contains("Scanned total 2, of which 1 were valid PE files."));
        assertTrue(out, out.contains("Of the valid 1 files 1 got stamped with a signature."));
        assertTrue(out, out.contains("1\t[UPX packed (UPX! marker)]"));
    }

    @Test
    public void scanWithoutSignatureDatabaseAborts() throws Exception {
        File work = Cli.work();
        new File(work, "signatures.sdb").delete();

        String out = Cli.run(work, "-f", ".");

        assertTrue(out, out.contains("Unable to locate signature database, aborting."));
        assertFalse(out, out.contains("Scanning ->"));
    }
}
