/*
 * Checked exception that adds no state or behaviour beyond Exception.
 */
package com.seldalor.sigbuster.exceptions;

/**
 * This class is a very simple exception which is thrown when
 * the file doesn't contain a valid PE file.
 */
public class InvalidPEFileException extends Exception {

	private static final long serialVersionUID = 1211572143759412915L; 
	
}
