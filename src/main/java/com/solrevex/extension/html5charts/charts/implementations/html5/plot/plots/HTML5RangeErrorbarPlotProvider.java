/*
 * Supplies an error bar chart on the range base with a much lower usage factor.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;

/**
 * Plot provider for error bar plots (range bars with vertical "head" line.
 *
 */
public class HTML5RangeErrorbarPlotProvider extends HTML5AbstractRangePlotProvider {

	public static final String TYPE = "errorbar";

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		PlotMatchResult rangeMatch = super.getMatchingFactorForData(data);
		// Keeps the range score and divides the usage factor by ten, so 0.4 becomes 0.04.
		return new PlotMatchResult(rangeMatch.getMatchingScore(), rangeMatch.getUsageFactor() / 10.0);
	}

}
