package com.solrevex.extension.cloudexecution.job.exception;

/**
 * Exception for failing cloud server uploads
 * 
 *
 */
public class JobUploadException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only in the constructor; there is no setter, and no message is stored.
	 */
	private int code;

	/**
	 * @param code
	 *            the HTTP response code
	 */
	public JobUploadException(int code) {
		super();
		this.code = code;
	}

	public int getHTTPCode(){
		return code;
	}
	

}
