/*
 * Holds a type name and its byte pattern as plain mutable fields, filled through the setters.
 */
package com.seldalor.sigbuster.objects;

/**
 * A file type magic: the name of the type and the bytes a file of it starts with.
 */
public class MagicHeader {

    private String name;

    private byte[] signature;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so changing it changes the pattern.
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
