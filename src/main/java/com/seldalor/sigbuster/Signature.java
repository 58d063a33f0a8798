/*
 * Holds one named byte pattern, its entry-point-only flag and mutable scan counters; hitCount
 * decides sort order.
 */
package com.seldalor.sigbuster;

/**
 * This class is used to store signature related data.
 */
public class Signature implements Comparable {

	private String sigName;
	
	private byte[] signature;
	
	private boolean ep_only;
	
	public Byte startByte = null;
	
	public int hitCount = 0;
	
	public boolean detectedAlready = false;
	
	public boolean isEp_only() {
		return ep_only;
	}

	public void setEp_only(boolean ep_only) {
		this.ep_only = ep_only;
	}
	
	public String getSigName() {
		return sigName;
	}

	public void setSigName(String sigName) {
		this.sigName = sigName;
	}

	public byte[] getSignature() {
		return signature;
	}
	
	public void setSignature(byte[] signature) {
		this.signature = signature;
		// Caches the first byte in startByte; an empty array throws here, so every stored pattern
		// has at least one byte.
		this.startByte = new Byte(signature[0]); 
	}
	
	// orders by descending hit count
	public int compareTo(Object o) {
		Signature s = (Signature) o;
		if (this.hitCount == s.hitCount) {
			return 0;
		} else if (this.hitCount < s.hitCount) {
			// A signature with fewer hits sorts later: hitCount 2 against 5 returns 1, so sorting
			// puts 5 first.
			return 1;
		} else {
			return -1;
		}
	}
}
