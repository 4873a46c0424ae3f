package com.solrevex.extension.html5charts.charts.exceptions;

/**
 * Special {@link ChartGenerationException}s in order to identify chart configuration problems directly.
 *
 *
 */
public class ChartConfigurationException extends ChartGenerationException {

	/**
	 * The key becomes the exception message, and the arguments are kept for building the localized
	 * text.
	 */
	public ChartConfigurationException(final String key, final Object... arguments) {
		super(key, arguments);
	}

	public ChartConfigurationException(final String key, final Exception e, final Object... arguments) {
		super(key, e, arguments);
	}
}
