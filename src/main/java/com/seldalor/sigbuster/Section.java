/*
 * Holds the raw bytes of the fields of one PE section header, as given to the setters. ScanEngine
 * reads the virtual address, virtual size and raw-data pointer to map the entry point to a file
 * offset. isExecutable tests the characteristics flags, and toString prints every field as hex.
 */
package com.seldalor.sigbuster;

/**
 * This class holds one section header
 *
 */
public class Section {

    /**
     * Each field keeps exactly the byte array handed to its setter, with no conversion; numeric
     * meaning is applied only when the bytes are turned into hex and parsed.
     */
    private byte[] sectionName;
    private byte[] virtualSize;
    private byte[] virtualAddress;
    private byte[] sizeOfRawData;
    private byte[] pointerToRawData;
    private byte[] pointerToRelocations;
    private byte[] pointerToLineNumbers;
    private byte[] numberOfRelocations;
    private byte[] numberOfLineNumbers;
    private byte[] characteristics;

    public byte[] getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(byte[] characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getNumberOfLineNumbers() {
        return numberOfLineNumbers;
    }

    public void setNumberOfLineNumbers(byte[] numberOfLineNumbers) {
        this.numberOfLineNumbers = numberOfLineNumbers;
    }

    public byte[] getNumberOfRelocations() {
        return numberOfRelocations;
    }

    public void setNumberOfRelocations(byte[] numberOfRelocations) {
        this.numberOfRelocations = numberOfRelocations;
    }

    public byte[] getPointerToLineNumbers() {
        return pointerToLineNumbers;
    }

    public void setPointerToLineNumbers(byte[] pointerToLineNumbers) {
        this.pointerToLineNumbers = pointerToLineNumbers;
    }

    public byte[] getPointerToRawData() {
        return pointerToRawData;
    }

    public void setPointerToRawData(byte[] pointerToRawData) {
        this.pointerToRawData = pointerToRawData;
    }

    public byte[] getPointerToRelocations() {
        return pointerToRelocations;
    }

    public void setPointerToRelocations(byte[] pointerToRelocations) {
        this.pointerToRelocations = pointerToRelocations;
    }

    public byte[] getSectionName() {
        return sectionName;
    }

    public void setSectionName(byte[] sectionName) {
        this.sectionName = sectionName;
    }

    public byte[] getSizeOfRawData() {
        return sizeOfRawData;
    }

    public void setSizeOfRawData(byte[] sizeOfRawData) {
        this.sizeOfRawData = sizeOfRawData;
    }

    public byte[] getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(byte[] virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public byte[] getVirtualSize() {
        return virtualSize;
    }

    public void setVirtualSize(byte[] virtualSize) {
        this.virtualSize = virtualSize;
    }

    /**
     * Checks if the flags mark this section as code that is executable and readable.
     * 
     * @return True if this section is executable.
     */
    public boolean isExecutable() {
        // The characteristics bytes become one hex string, read in the order they are stored;
        // parsing into a long avoids the overflow an int would hit once the top flag bit is set.
        long flags = Long.parseLong(HelpTools.byteToHex(characteristics), 16);

        // All three bits must be set: 0x20 (contains code), 0x20000000 (executable) and 0x40000000
        // (readable). For example 0x60000020 passes, while 0x40000040 fails.
        if ((flags & 0x20) > 0 && (flags & 0x20000000) > 0 && (flags & 0x40000000) > 0) {
            return true;
        }

        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        // The name is shown both as hex and as text built with the platform default charset, so
        // padding bytes appear as they are.
        sb.append("           Section name:    " + HelpTools.byteToHex(sectionName) + " (" + new String(sectionName) + ")\r\n");
        sb.append("           Virtual Size:    " + HelpTools.byteToHex(virtualSize) + "\r\n");
        // Every line ends with CRLF, and the last line is followed by a blank line so that
        // consecutive sections print apart.
        sb.append("        Virtual Address:    " + HelpTools.byteToHex(virtualAddress) + "\r\n");
        sb.append("       Size of Raw Data:    " + HelpTools.byteToHex(sizeOfRawData) + "\r\n");
        sb.append("    Pointer to Raw Data:    " + HelpTools.byteToHex(pointerToRawData) + "\r\n");
        sb.append(" Pointer to Relocations:    " + HelpTools.byteToHex(pointerToRelocations) + "\r\n");
        sb.append("Pointer to Line Numbers:    " + HelpTools.byteToHex(pointerToLineNumbers) + "\r\n");
        sb.append("  Number of Relocations:    " + HelpTools.byteToHex(numberOfRelocations) + "\r\n");
        sb.append(" Number of Line Numbers:    " + HelpTools.byteToHex(numberOfLineNumbers) + "\r\n");
        sb.append("        Characteristics:    " + HelpTools.byteToHex(characteristics) + "\r\n\r\n");

        return sb.toString();
    }
}
