/*
 * Prints the end-of-run summary: elapsed time, file counts from ScanEngine, a detection rate, and
 * the hit count of each entry-point and whole-file signature. It stops the clock itself by setting
 * SigBuster.end, then gathers all signatures from DataBases.eps and DataBases.noeps into
 * DataBases.signatures, sorts them and prints those with hits.
 */
package com.seldalor.sigbuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Thread that gets called on scanner shutdown, it will collect
 * all the hitrates and show them to the user
 */
public class ShutdownHookThread extends Thread {
    
    /**
     * start is overridden without calling super.start, so no new thread is launched and the
     * summary runs on whichever thread calls start.
     */
    public synchronized void start() {
           // The scan time is taken at the moment start is called.
           SigBuster.end = System.currentTimeMillis();
            if (!Settings.extraquiet) {
                System.out.println("Directory scan took " + (SigBuster.end - SigBuster.start) + "ms");
                System.out.println("Scanned total " + ScanEngine.files + ", of which " + ScanEngine.validPE + " were valid PE files.");
                System.out.println("Of the valid " + ScanEngine.validPE + " files " + ScanEngine.detected + " got stamped with a signature.");
                if (Settings.entropy) {
                    System.out.println("Additionally, entropy detected " + ScanEngine.entropyDetect + " files to be packed");
                    System.out.println("even though no signatures were found.");
                }
                Float det = new Float(ScanEngine.detected);
                Float val = new Float(ScanEngine.validPE);
                Float ent = new Float(ScanEngine.entropyDetect);

                float flo = 0;

                // The rate is the share of valid PE files that were detected, times 100: det 30
                // and val 120 without entropy give 0.25, printed as 25.0%.
                if (ScanEngine.validPE == 0) {
                    // With no valid PE files the rate is 0% instead of 0/0.
                    flo = 0;
                } else if (!Settings.entropy) {
                    flo = det / val;
                } else {
                    // The files found by a signature or by entropy, out of the valid PE files.
                    // With det 30, ent 10 and val 100, the rate is 40 / 100 = 40%.
                    flo = (det + ent) / val;
                }

                flo = flo * 100;

                if (!Settings.entropy) {
                    System.out.println("Detection rate is " + flo + "%");
                } else {
                    System.out.println("Detection rate is " + flo + "% when entropy is taken into account.");
                }
                System.out.println("Signature hit statistics:");

                // The signatures of both maps are appended to DataBases.signatures; each call to
                // start appends them again.
                Collection epValues = DataBases.eps.values();
                Iterator epIterator = epValues.iterator();

                while (epIterator.hasNext()) {

                    ArrayList sigList = (ArrayList) epIterator.next();

                    for (int i = 0; i < sigList.size(); i++) {
                        DataBases.signatures.add(sigList.get(i));
                    }
                }

                Collection noepValues = DataBases.noeps.values();
                Iterator noepIterator = noepValues.iterator();

                while (noepIterator.hasNext()) {

                    ArrayList sigList = (ArrayList) noepIterator.next();

                    for (int i = 0; i < sigList.size(); i++) {
                        DataBases.signatures.add(sigList.get(i));
                    }
                }

                // The sort uses Signature's own natural ordering, so Signature must be Comparable
                // or the sort throws.
                Collections.sort(DataBases.signatures);

                for (int i = 0; i < DataBases.signatures.size(); i++) {
                    Signature sig = (Signature) DataBases.signatures.get(i);
                    // Only signatures that matched at least once are listed, each as its hit
                    // count, a tab and its name.
                    if (sig.hitCount > 0) {
                        System.out.println(sig.hitCount + "\t" + sig.getSigName());
                    }
                }
            }
    }
}
