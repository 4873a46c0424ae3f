package com.solrevex.extension.solr;

/**
 * Denotes a mismatch in the expected structure of the list.
 * 
 */
public class UnexpectedListException extends Exception {

	/** Explicitly define serial version UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Thrown by parseOutputOneItemList when a list holds zero items or more than one.
	 */
	public UnexpectedListException(String message) {
		super(message);
	}
}
