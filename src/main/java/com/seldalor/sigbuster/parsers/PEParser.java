/*
 * Parses a whole file with JuupFileHeader and prints it, and reports an invalid file instead of
 * failing.
 */
package com.seldalor.sigbuster.parsers;

import com.seldalor.sigbuster.HelpTools;
import com.seldalor.sigbuster.Settings;
import com.seldalor.sigbuster.headers.JuupFileHeader;

import java.io.File;
import java.nio.file.Files;

/**
 * Shows the DOS header, PE header and section table of a file.
 */
public class PEParser {

    /**
     * Turns header printing on so that JuupFileHeader reads every printed field, then prints the
     * headers.
     *
     * @param file The file to show
     * @return True if the file is a valid PE file
     */
    public boolean showData(File file) {
        // The flag stays on after the call returns.
        Settings.printHeaders = true;
        try {
            JuupFileHeader jfh = new JuupFileHeader(Files.readAllBytes(file.toPath()));
            System.out.println(jfh.toString());
            return true;
        } catch (Throwable t) {
            System.out.println("The file " + HelpTools.getFileName(file) + " is not a valid PE file");
            return false;
        }
    }
}
