package com.seldalor.sigbuster;

import com.seldalor.sigbuster.objects.MagicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the binary file for magic bytes
 */
public class MagicParser {
    
    /**
     * Resolves the type name of the file based on the magic
     * that is stored in the given file.
     * @param f File who's magic is resolved
     * @return Name of the file type
     */
    public static String ResolveMagic(File f) {
        try (InputStream input = new FileInputStream(f)) {
            byte[] header = new byte[50]; //We'll grab a 50 byte header to look for a magic
            // A file shorter than 50 bytes leaves the rest of header as zeros, and read may also
            // return fewer bytes than asked.
            input.read(header, 0, header.length);

            // Looking up by the first byte limits the loop to magics that can match at all.
            ArrayList headers = (ArrayList) DataBases.magics.get(new Byte(header[0])); //Get the magic headers starting with the first byte

            if (headers == null) {  //Magic was not found from the database
                return "Unknown";
            }

            for (int i = 0; i < headers.size(); i++) {
                MagicHeader mh = (MagicHeader) headers.get(i);

                byte[] sigbytes = mh.getSignature();
                byte[] filebytes = new byte[sigbytes.length];
                // A magic longer than 50 bytes makes arraycopy throw, which ends in the catch and
                // gives Unknown.
                System.arraycopy(header, 0, filebytes, 0, sigbytes.length); //Copy the bytes for comparison

                if (HelpTools.compareArrays(sigbytes, filebytes)) {
                    return mh.getName(); //If the magic was valid, return the name of the file type
                }
            }

            return "Unknown";  //We could not find any magic in the file

        } catch (Exception e) {
            // Read errors are printed and the file is reported as Unknown instead of failing the
            // scan.
            e.printStackTrace(System.err);
        }

        return "Unknown";
    }
}
