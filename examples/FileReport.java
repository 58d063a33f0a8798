/*
 * Loads every database with DBLoader.initFull, then prints VTScan's report on the file named by
 * the first argument.
 */
import com.seldalor.sigbuster.VTScan;
import com.seldalor.sigbuster.parsers.DBLoader;

import java.io.File;

/**
 * Prints SigBuster's report on one file. Run from the folder that holds the databases:
 * java -cp target/SigBuster.jar examples/FileReport.java <file>
 */
public class FileReport {

    public static void main(String[] args) {
        DBLoader.initFull();
        VTScan.scan(new File(args[0]));
    }
}
