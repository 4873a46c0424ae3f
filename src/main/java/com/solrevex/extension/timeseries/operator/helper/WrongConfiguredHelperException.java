package com.solrevex.extension.timeseries.operator.helper;

/**
 * Thrown when a {@link TimeSeriesHelperBuilder} is asked to build a helper from an incomplete or
 * contradictory configuration.
 */
public class WrongConfiguredHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongConfiguredHelperException(String message) {
		super(message);
	}
}
