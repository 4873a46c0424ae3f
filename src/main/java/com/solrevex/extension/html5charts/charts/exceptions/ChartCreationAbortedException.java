package com.solrevex.extension.html5charts.charts.exceptions;

/**
 * Special {@link ChartGenerationException}s in order to identify a user cancellation of the chart
 * creation.
 *
 */
public class ChartCreationAbortedException extends ChartConfigurationException {

	/**
	 * Both constructors use the key "creation_aborted"; the cause may be null.
	 */
	public ChartCreationAbortedException() {
		this(null);
	}

	public ChartCreationAbortedException(final Exception e) {
		super("creation_aborted", e);
	}

}
