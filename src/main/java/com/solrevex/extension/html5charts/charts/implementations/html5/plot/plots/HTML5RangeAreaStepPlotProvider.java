/*
 * Supplies a stepped area range chart. It takes scoring from the area range provider and swaps in
 * the step range builder for rendering.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5StepRangeChartDescriptionPlotBuilder;

/**
 * Plotprovider for area range step charts
 *
 */
public class HTML5RangeAreaStepPlotProvider extends HTML5RangeAreaPlotProvider {

	public static final String TYPE = "areasteprange";

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		PlotMatchResult areaRangeMatch = super.getMatchingFactorForData(data);
		// The parent already halves the range factor, so dividing by 2 again leaves one quarter:
		// 0.4 becomes 0.1.
		return new PlotMatchResult(areaRangeMatch.getMatchingScore(), areaRangeMatch.getUsageFactor() / 2.0);
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		// The only rendering change from the area range parent is this step range builder.
		return new HTML5StepRangeChartDescriptionPlotBuilder();
	}

}
