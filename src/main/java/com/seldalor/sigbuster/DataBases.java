package com.seldalor.sigbuster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container class for all the databases used
 */
public class DataBases {

    /**
     * Each map below is keyed by a boxed Byte holding the first byte of its entries and holds an
     * ArrayList of the entries that share it.
     */
    public static Object[] nops = new Object[256];

    public static HashMap magics = new HashMap(); //Contains the file type magics
    public static HashMap eps = new HashMap(); //Contains the signatures that are EP specific
    public static HashMap noeps = new HashMap();  //Contains the signatures that are searched from the whole file
    public static HashMap exploits = new HashMap();  //Contains exploit signatures
    public static HashMap antidebugs = new HashMap();  //Contains antidebug signatures
    /**
     * Filled at shutdown from eps and noeps, then sorted for the hit statistics.
     */
    public static ArrayList signatures = new ArrayList();  //This collects all the signatures for the hit statistics

}
