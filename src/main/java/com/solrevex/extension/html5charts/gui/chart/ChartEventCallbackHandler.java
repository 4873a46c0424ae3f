package com.solrevex.extension.html5charts.gui.chart;

/**
 * Receives the events of a shown chart: the chart page calls it (as the Java object {@code solrevex_chart_events})
 * when the user clicks a point.
 */
public interface ChartEventCallbackHandler {

	/**
	 * @param chartIndex
	 *         the index of the chart on the page
	 * @param seriesName
	 *         the name of the clicked point's series
	 * @param category
	 *         the point's x value or category, as text
	 * @param value
	 *         the point's y value, as text
	 */
	void pointClicked(int chartIndex, String seriesName, String category, String value);
}
