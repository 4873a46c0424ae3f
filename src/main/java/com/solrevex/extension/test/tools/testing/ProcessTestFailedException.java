package com.solrevex.extension.test.tools.testing;

/**
 * This exception indicates that the executed process test failed. It may contain further more specific causes, e.g.
 * {@link OperatorException} or {@link AssertionError}.
 */
public class ProcessTestFailedException extends Exception {

	/** generated serial version UID */
	private static final long serialVersionUID = -234395994905147649L;

	/**
	 * Wraps a failed run, expected-result lookup or size check, keeping the original as cause.
	 */
	public ProcessTestFailedException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Used for uncomparable ports; the message carries an HTML port list.
	 */
	public ProcessTestFailedException(String message) {
		super(message);
	}
}
