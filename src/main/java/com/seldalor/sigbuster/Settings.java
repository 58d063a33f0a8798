package com.seldalor.sigbuster;

/**
 * Storage for global settings
 */
public class Settings {

    public static boolean recursive = false;

    public static String target; //The object containing files to be scanned

    /**
     * FileParser changes this and entropy at run time after a hit.
     */
    public static boolean printHeaders = false;  //This will print the parsed PE headers
    /**
     * ScanEngine appends a trailing separator to this value the first time it is used.
     */
    public static String move; //Tells the scan engine where to copy files
    public static boolean fastScan = false; //Scan will stop scanning one target when a single signature is detected
    public static boolean packDistribute = false; //Files will be sorted by sigs default will be off
    public static boolean update = false;
    public static boolean quiet = false; //Prints less than the normal output
    public static boolean extraquiet = false;
    public static boolean entropy = false;  //Entropy checker toggle
    public static boolean fullPath = false;
    public static boolean maxSize = false; //Scanner will ignore files with filesize larger than size
    /**
     * Compared with File.length, so the value is in bytes.
     */
    public static long size = 0; //Sized specified by the user
    public static boolean deleteDetected = false; //Deletes the detected files on exit
    public static boolean extendedDatabases = false;  //Extended databases will be off by default
}
