package com.solrevex.extension.html5charts.charts.exceptions;

/**
 * An exception that is thrown by {@link ChartProvider} during the creation of charts or while
 * creation of the {@link ChartProvider} instance. Furthermore, this exception can be thrown by a
 * {@link PlotRegistry} instance during the creation of a {@link PlotProvider} instance. Can have an
 * i18n key for the message creation and additional arguments for that.
 *
 *
 */
public class ChartGenerationException extends Exception {

	private Object[] arguments;

	/**
	 * Passes an empty argument array, so getArguments does not return null for this constructor.
	 */
	public ChartGenerationException(final String key, final Exception e) {
		this(key, e, new Object[] {});

	}

	public ChartGenerationException(final String key, final Object... arguments) {
		this(key, null, arguments);

	}

	/**
	 * The key is stored as the exception message, which is why getKey returns getMessage. The
	 * argument array is kept as given.
	 */
	public ChartGenerationException(final String key, final Exception e, final Object[] arguments) {
		super(key, e);
		this.arguments = arguments;
	}

	public String getKey() {
		return getMessage();
	}

	public Object[] getArguments() {
		return arguments;
	}

}
