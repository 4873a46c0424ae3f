package com.solrevex.extension.cloudexecution.job.monitoring.exception;

/**
 * Checked exception with an optional HTTP status code. Constructors that take no code leave it at
 * 0.
 */
public class JobMonitoringException extends Exception {

	private static final long serialVersionUID = 1L;
	/** Associated HTTP code */
	private int code;

	/**
	 * Creates HTTP exception.
	 *
	 * @param code HTTP code
	 */
	public JobMonitoringException(int code) {
		super();
		this.code = code;
	}

	/**
	 * Creates HTTP exception with detail message.
	 *
	 * @param message the detail message.
	 */
	public JobMonitoringException(String message) {
		super(message);
	}

	/**
	 * Creates HTTP exception with detail message and HTTP code.
	 *
	 * @param message
	 *            the detail message.
	 * @param code
	 * 			  HTTP code.
	 */
	public JobMonitoringException(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * Creates HTTP exception with cause.
	 *
	 * @param cause the cause
	 */
	public JobMonitoringException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates HTTP exception with cause and HTTP code.
	 *
	 * @param cause the cause
	 * @param code HTTP code
	 */
	public JobMonitoringException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}

	/**
	 * Creates HTTP exception with given detail message and cause.
	 *
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause
	 */
	public JobMonitoringException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates HTTP exception with given detail message, cause and HTTP code.
	 *
	 * @param message  the detail message.
	 * @param cause    the cause
	 * @param code     HTTP code
	 */
	public JobMonitoringException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @return the HTTP code.
	 */
	public int  getHTTPCode() {
		// Returns 0 when no code was given, so callers cannot tell a missing code from an explicit
		// 0.
		return code;
	}
}
