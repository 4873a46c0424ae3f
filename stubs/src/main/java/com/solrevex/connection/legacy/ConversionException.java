// Stand-in for the SolreVex Studio core: a legacy connection that cannot be converted.
package com.solrevex.connection.legacy;

public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
