package com.solrevex.extension.cloudexecution.job.exception;

/**
 * Exception for failing cloud server request. To be used for non-specified errors or such
 * 
 *
 */
public class JobExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the HTTP response code is the only detail callers get.
	 */
	private int code;

	/**
	 * @param code
	 *            the HTTP response code
	 */
	public JobExecutionException(int code) {
		super();
		this.code = code;
	}

	public int getHTTPCode(){
		return code;
	}
	

}
