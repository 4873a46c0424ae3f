package com.solrevex.extension.html5charts.charts;

/**
 * Registry for {@link HTML5ChartProvider}.<br>
 * This registry can only register one {@link HTML5ChartProvider}.
 */
public enum HTML5ChartRegistry {

	/** Singleton */
	INSTANCE;

	/**
	 * Set once by registerChartProvider and never cleared or replaced.
	 */
	private HTML5ChartProvider provider;

	/**
	 * Registers a {@link HTML5ChartProvider}.<br>
	 * If a {@link HTML5ChartProvider} is already registered, an {@link IllegalStateException} will be thrown.
	 *
	 * @param provider
	 * 		to register
	 * @throws IllegalArgumentException
	 * 		if the provider is null or its type is null or empty
	 * @throws IllegalStateException
	 * 		if another provider is already registered
	 */
	public void registerChartProvider(HTML5ChartProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}

		String type = provider.getType();
		// A type made only of whitespace counts as empty.
		if (type == null || type.trim().isEmpty()) {
			throw new IllegalArgumentException("type must not be null or empty!");
		}

		// This check comes after the argument checks. An invalid provider therefore gets
		// IllegalArgumentException even when one is already registered.
		if (this.provider != null) {
			throw new IllegalStateException("Cannot register more than one chart provider! Provider with type " + this.provider.getType() + " already registered.");
		}

		this.provider = provider;
	}

	/**
	 * @return the registered {@link HTML5ChartProvider}, if any
	 * @throws UnsupportedOperationException
	 * 		if no provider is registered
	 */
	public HTML5ChartProvider getChartProvider() {
		// Calling this before initPlugin has registered a provider fails here; it never returns
		// null.
		if (provider == null) {
			throw new UnsupportedOperationException("No chart provider registered!");
		}
		return provider;
	}
}
