package com.solrevex.extension.cloudexecution.job.exception;

/**
 * Exception for errors during project file setup
 * 
 *
 */
public class JobSetupException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobSetupException() {
		super();
	}


	/**
	 * @param exception
	 *            the cause
	 */
	public JobSetupException(Exception exception) {
		// Exception(Throwable) takes the cause's toString as this exception's message.
		super(exception);
	}
}
