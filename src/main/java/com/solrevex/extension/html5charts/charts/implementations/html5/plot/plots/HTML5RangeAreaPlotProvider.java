/*
 * Supplies an area range chart on the range base and halves that base's usage factor.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;

/**
 * Plotprovider for area range charts
 *
 */
public class HTML5RangeAreaPlotProvider extends HTML5AbstractRangePlotProvider {

	public static final String TYPE = "arearange";

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		PlotMatchResult rangeMatch = super.getMatchingFactorForData(data);
		// Keeps the base score and halves the usage factor, so 0.4 becomes 0.2.
		return new PlotMatchResult(rangeMatch.getMatchingScore(), rangeMatch.getUsageFactor() / 2.0);
	}

}
