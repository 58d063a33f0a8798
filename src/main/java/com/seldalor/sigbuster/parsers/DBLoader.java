/*
 * Loads byte-pattern databases from text files in the working directory into the shared maps in
 * DataBases, bucketing each record by the first byte of its pattern. initNormal reads only
 * signatures.sdb, while initFull also reads magic.sdb, exploits.sdb and antidebug.sdb. Each record
 * starts with a line beginning with "[" that becomes its name, followed by a pattern line, plus an
 * ep-only flag line for signatures. The public counters grow with every record loaded, and nothing
 * here resets them or clears the maps, so repeated init calls add to both.
 */
package com.seldalor.sigbuster.parsers;

import com.seldalor.sigbuster.DataBases;
import com.seldalor.sigbuster.HelpTools;
import com.seldalor.sigbuster.Signature;
import com.seldalor.sigbuster.objects.AntiDebugHeader;
import com.seldalor.sigbuster.objects.ExploitHeader;
import com.seldalor.sigbuster.objects.MagicHeader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DBLoader {

    /**
     * Record tallies, incremented once per header line parsed (cSignatures instead counts the
     * entries left in sigMap after loading).
     */
    public static int cMagics = 0;
    public static int cExploits = 0;
    public static int cSignatures = 0;
    public static int cAntiDebug = 0;

    public static void initNormal() {
        readSignatureDB();
    }

    /**
     * readSignatureDB runs first, so HelpTools.wildcard is already assigned when the other three
     * parsers call getArrayFromSignature.
     */
    public static void initFull() {
        readSignatureDB();
        parseMagics();
        parseExploits();
        parseAntiDebugs();
    }

    /**
     * Parse the antidebug database
     */
    private static void parseAntiDebugs() {
        // try-with-resources closes the reader; any exception, including a missing file, is only
        // printed, so loading stops there and records added before it stay in
        // DataBases.antidebugs.
        try (BufferedReader br = new BufferedReader(new FileReader("antidebug.sdb"))) {
            String line = br.readLine();
            while (line != null) {
                if (line.startsWith("[")) {
                    AntiDebugHeader ah = new AntiDebugHeader();
                    cAntiDebug++;
                    ah.setName(line);
                    // The line after a header is always taken as its pattern, and the loop's next
                    // readLine skips past it, so a pattern line is never tested for "[".
                    line = br.readLine();
                    ah.setSignature(HelpTools.getArrayFromSignature(line));
                    // Buckets by first pattern byte, so a pattern whose first byte is 0x4D lands
                    // in the list under key (byte)0x4D. An empty pattern would throw
                    // ArrayIndexOutOfBoundsException here, which the generic catch reports.
                    if (DataBases.antidebugs.get(new Byte(ah.getSignature()[0])) == null) //Not seen first byte before
                    {
                        ArrayList al = new ArrayList();
                        al.add(ah);
                        DataBases.antidebugs.put(new Byte(ah.getSignature()[0]), al);
                    } else {
                        ArrayList al = (ArrayList) DataBases.antidebugs.get(new Byte(ah.getSignature()[0]));
                        al.add(ah);
                        DataBases.antidebugs.put(new Byte(ah.getSignature()[0]), al);
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            System.err.println("Error reading in the antidebugs.sdb");
            e.printStackTrace();
        }
    }


    /**
     * Function to parse the signature database.
     */
    private static void readSignatureDB() {

        try {
            // Assigns the wildcard byte, the first byte parsed from hex "AE", before any pattern
            // line in this file is converted.
            HelpTools.wildcard = HelpTools.hexToByte("AE")[0];

            // Closed by hand at the end, not by try-with-resources; an IOException while reading
            // ends the JVM anyway.
            BufferedReader br = new BufferedReader(new FileReader("signatures.sdb"));

            String line = br.readLine();
            // Collects parsed signatures keyed by their pattern array before they are split and
            // indexed.
            HashMap sigMap = new HashMap();
            while (line != null) {
                if (line.startsWith("[")) {
                    Signature sig = new Signature();
                    sig.setSigName(line);
                    String signa = br.readLine();
                    sig.setSignature(HelpTools.getArrayFromSignature(signa));

                    String ep = br.readLine();
                    // Takes the text after the first "=" and trims it; Boolean gives true only for
                    // "true" in any case, so "ep_only = TRUE" yields true and anything else false.
                    // With no "=", indexOf returns -1 and the whole line is parsed.
                    Boolean epOnly = new Boolean(ep.substring(ep.indexOf("=") + 1, ep.length()).trim());

                    sig.setEp_only(epOnly);
                    sigMap.put(sig.getSignature(), sig);
                }
                line = br.readLine();
            }
            br.close();


            //Split signatures by their EP-only flag and index them by first byte.
            Collection sigs = sigMap.values();
            // Each value visited here adds one to cSignatures and goes to Eps or Noeps by its
            // ep-only flag.
            Iterator it = sigs.iterator();

            ArrayList Eps = new ArrayList();
            ArrayList Noeps = new ArrayList();

            while (it.hasNext()) {
                cSignatures++;
                Signature s = (Signature) it.next();
                if (s.isEp_only()) {
                    Eps.add(s);
                } else {
                    Noeps.add(s);
                }
            }

            // Builds DataBases.eps, the first-byte buckets for signatures that are flagged
            // ep-only.
            for (int idx = 0; idx < Eps.size(); idx++) {
                Signature s = (Signature) Eps.get(idx);
                if (DataBases.eps.get(new Byte(s.getSignature()[0])) == null) //Not seen first byte before
                {
                    ArrayList al = new ArrayList();
                    al.add(s);
                    DataBases.eps.put(new Byte(s.getSignature()[0]), al);
                } else {
                    ArrayList al = (ArrayList) DataBases.eps.get(new Byte(s.getSignature()[0]));
                    al.add(s);
                    DataBases.eps.put(new Byte(s.getSignature()[0]), al);
                }
            }

            // Builds DataBases.noeps the same way for signatures without the ep-only flag.
            for (int idx = 0; idx < Noeps.size(); idx++) {
                Signature s = (Signature) Noeps.get(idx);
                if (DataBases.noeps.get(new Byte(s.getSignature()[0])) == null) //Not seen first byte before
                {
                    ArrayList al = new ArrayList();
                    al.add(s);
                    DataBases.noeps.put(new Byte(s.getSignature()[0]), al);
                } else {
                    ArrayList al = (ArrayList) DataBases.noeps.get(new Byte(s.getSignature()[0]));
                    al.add(s);
                    DataBases.noeps.put(new Byte(s.getSignature()[0]), al);
                }
            }

        } catch (FileNotFoundException e) {
            // A missing signature file ends the process with status -1, unlike the other three
            // databases, which only print the error.
            System.out.println("Unable to locate signature database, aborting.");
            System.exit(-1);
        } catch (IOException e) {
            System.out.println("Unable to read the signature database:");
            e.printStackTrace(System.out);
            System.exit(-1);
        }
    }

    /**
     * Parse the magic database.
     */
    private static void parseMagics() {
        // Same record layout and first-byte bucketing as parseAntiDebugs, filling DataBases.magics
        // and cMagics; errors are printed and loading stops.
        try (BufferedReader br = new BufferedReader(new FileReader("magic.sdb"))) {
            String line = br.readLine();
            while (line != null) {
                if (line.startsWith("[")) {
                    MagicHeader mh = new MagicHeader();
                    cMagics++;
                    mh.setName(line);
                    line = br.readLine();
                    mh.setSignature(HelpTools.getArrayFromSignature(line));
                    if (DataBases.magics.get(new Byte(mh.getSignature()[0])) == null) //Not seen first byte before
                    {
                        ArrayList al = new ArrayList();
                        al.add(mh);
                        DataBases.magics.put(new Byte(mh.getSignature()[0]), al);
                    } else {
                        ArrayList al = (ArrayList) DataBases.magics.get(new Byte(mh.getSignature()[0]));
                        al.add(mh);
                        DataBases.magics.put(new Byte(mh.getSignature()[0]), al);
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            System.err.println("Error reading in the magic.sdb");
            e.printStackTrace();
        }
    }

    /**
     * Parse the exploit database
     */
    private static void parseExploits() {
        // Same layout again for DataBases.exploits and cExploits; a failure keeps the exploits
        // read before it.
        try (BufferedReader br = new BufferedReader(new FileReader("exploits.sdb"))) {
            String line = br.readLine();
            while (line != null) {
                if (line.startsWith("[")) {
                    ExploitHeader eh = new ExploitHeader();
                    cExploits++;
                    eh.setName(line);
                    line = br.readLine();
                    eh.setSignature(HelpTools.getArrayFromSignature(line));
                    if (DataBases.exploits.get(new Byte(eh.getSignature()[0])) == null) //Not seen first byte before
                    {
                        ArrayList al = new ArrayList();
                        al.add(eh);
                        DataBases.exploits.put(new Byte(eh.getSignature()[0]), al);
                    } else {
                        ArrayList al = (ArrayList) DataBases.exploits.get(new Byte(eh.getSignature()[0]));
                        al.add(eh);
                        DataBases.exploits.put(new Byte(eh.getSignature()[0]), al);
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            System.err.println("Error reading in the exploits.sdb");
            e.printStackTrace();
        }
    }
}
