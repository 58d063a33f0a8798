package com.seldalor.sigbuster;

import com.seldalor.sigbuster.parsers.PEParser;

import java.io.File;

/**
 * This class hands the file off to the PE parser
 */
public class FileParser {

    public FileParser() {

    }

    /**
     * Shows contents of the given PE file. 
     * 
     * @param file The file to extract
     */
    public static void extractData(File file) {
        boolean hit = false;


        PEParser pep = new PEParser();
        hit = pep.showData(file);

        // A hit turns off header printing and turns on the entropy check for every later scan,
        // since both settings are global.
        if (hit) {
            Settings.printHeaders = false;
            Settings.entropy = true;
            System.out.println("[Packer signature results]");
            ScanEngine.checkFile(file);
        }

    }
}
