package com.solrevex.extension.cloudexecution.job.exception;

/**
 * Exception for invalid agent ID
 * 
 *
 */
public class JobInvalidHardwareException extends Exception {

	/**
	 * No constructor is declared, so only the implicit no-argument one exists.
	 */
	private static final long serialVersionUID = 1L;

}
