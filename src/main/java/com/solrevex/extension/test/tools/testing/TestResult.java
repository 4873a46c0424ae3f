package com.solrevex.extension.test.tools.testing;

import com.solrevex.repository.ProcessEntry;

/**
 * Result holding class for Process Tests
 *
 */
public class TestResult {
	private final ProcessEntry test;
	/**
	 * Stored as given; no unit or sign is enforced here.
	 */
	private final long duration;
	private final Exception error;

	/**
	 * Generates a {@link TestResult}
	 * @param duration
	 *
	 * @param testLocation
	 *            test context
	 * @param error
	 *            the exception or null if process was successful
	 */
	public TestResult(ProcessEntry testLocation, long duration, Exception error) {
		// Only the entry is required; a null error marks success.
		if (testLocation == null) {
			throw new IllegalArgumentException("testLocation must not be null");
		}
		this.duration = duration;
		this.test = testLocation;
		this.error = error;
	}

	/**
	 * ProcessEntry getter
	 * @return the ProcessTest
	 */
	public ProcessEntry getTest() {
		return test;
	}

	/**
	 * report whether this report reflects error or success
	 *
	 * @return true iff error==null
	 */
	public boolean isSuccessful() {
		return error == null;
	}


	/**
	 * Error accessor
	 * @return Exception is exists
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * Error message accessor
	 * @return message
	 */

	public String getErrorMessage() {
		// Also null when the error has no message, so use isSuccessful to tell success from
		// failure.
		return error == null ? null : error.getMessage();
	}

	/**
	 * Duration getter
	 * @return duration
	 */
	public long getDuration(){
		return duration;
	}
}
