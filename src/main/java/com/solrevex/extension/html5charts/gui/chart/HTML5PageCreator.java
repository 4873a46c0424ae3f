package com.solrevex.extension.html5charts.gui.chart;

import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;

/**
 * Interface for implementing HTML pages
 *
 */
public interface HTML5PageCreator {

	/**
	 * As an interface field this is implicitly public static final, so all implementations and
	 * callers share one prefix.
	 */
	String CHART_ID_PREFIX = "html5chart";

	/**
	 * Create an HTML page that displays the chart specified in the given data container.
	 *
	 * @param data a chart data container
	 * @return an HTML page displaying the chart
	 */
	String createChartPageHTML5(HTML5ChartDescriptionContainer data);

	/**
	 * Create an HTML page that displays the given error message in the area occupied by a chart.
	 *
	 * @param errorMessage the error message to display
	 * @return an HTML page with the given error message
	 */
	String createErrorPageHTML5(String errorMessage);

}
