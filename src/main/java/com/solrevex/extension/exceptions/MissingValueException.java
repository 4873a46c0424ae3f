/*
 * Checked exception for a missing value in a named attribute; it builds its message from that name
 * and keeps the name for getAttribute.
 */
package com.solrevex.extension.exceptions;

public class MissingValueException extends Exception {
	
	private static final long serialVersionUID = 1578045620722653074L;

	private final String attribute;
	
	public MissingValueException(String causingAttribute) {
		super("Missing Value in Attribute " + causingAttribute);
		attribute = causingAttribute;
	}
	
	public String getAttribute(){
		return this.attribute;
	}
}
