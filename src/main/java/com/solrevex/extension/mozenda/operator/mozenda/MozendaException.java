/*
 * Checked exception carrying only a message; the reader turns it into a retrieve-data user error.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

public class MozendaException extends Exception {
	
	private static final long serialVersionUID = 1552171749007060648L;

	public MozendaException(String message) {
		super(message);
	}

}
