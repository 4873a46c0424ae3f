package com.solrevex.extension.html5charts.gui.chart;

/**
 * Holds the provider of the component that shows a chart.
 */
public enum ChartGUIRegistry {

	INSTANCE;

	private volatile HTML5ChartGUIProvider chartGUIProvider;

	public void registerChartGUIProvider(HTML5ChartGUIProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}
		this.chartGUIProvider = provider;
	}

	/**
	 * @return the registered provider
	 * @throws IllegalStateException
	 *         if none is registered
	 */
	public HTML5ChartGUIProvider getChartGUIProvider() {
		HTML5ChartGUIProvider provider = chartGUIProvider;
		if (provider == null) {
			throw new IllegalStateException("No chart GUI provider registered!");
		}
		return provider;
	}
}
