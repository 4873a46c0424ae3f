// Stand-in for the SolreVex Studio core: an XML document does not describe what was expected.
package com.solrevex.tools;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
