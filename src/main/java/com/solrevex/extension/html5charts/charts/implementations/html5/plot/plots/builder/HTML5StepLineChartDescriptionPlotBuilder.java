/*
 * Line series drawn in steps centered on each point, reusing the series builder and overriding
 * only the step mode and the Highcharts type.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.solrevex.extension.html5charts.charts.configuration.common.Stepping;

/**
 * Plot builder for step line charts
 */
public class HTML5StepLineChartDescriptionPlotBuilder extends HTML5SeriesChartDescriptionPlotBuilder {

	@Override
	protected Stepping getStep() {
		return Stepping.CENTER;
	}

	@Override
	protected String getHighChartsType() {
		return "line";
	}
}
