package com.solrevex.extension.cloudexecution.job.exception;

/**
 * Exception for invalid credentials on user account
 * 
 *
 */
public class JobPaymentException extends Exception {

	/**
	 * Only the implicit no-argument constructor exists, so no message or cause is carried.
	 */
	private static final long serialVersionUID = 1L;

}
