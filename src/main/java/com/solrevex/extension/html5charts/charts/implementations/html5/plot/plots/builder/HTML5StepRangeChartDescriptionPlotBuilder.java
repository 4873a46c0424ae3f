/*
 * Range series written as Highcharts arearange with centered steps, reusing the range builder and
 * overriding only the step mode and type.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.solrevex.extension.html5charts.charts.configuration.common.Stepping;

/**
 * Plot builder for step range charts
 */
public class HTML5StepRangeChartDescriptionPlotBuilder extends HTML5RangeChartDescriptionPlotBuilder {

	@Override
	protected Stepping getStep() {
		return Stepping.CENTER;
	}

	@Override
	protected String getHighChartsType() {
		return "arearange";
	}
}
