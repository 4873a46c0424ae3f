/*
 * Step area variant of the area plot. It reuses the area scoring unchanged, halves the usage
 * factor and draws through the step-area description builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5StepAreaChartDescriptionPlotBuilder;

public class HTML5AreaStepPlotProvider extends HTML5AreaPlotProvider {

	public static final String TYPE = "areastep";

	@Override
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		final HTML5PlotProvider.PlotMatchResult lineMatch = super.getMatchingFactorForData(data);
		// Only the usage factor changes, from the area provider's 0.75 to 0.375, so this variant
		// weighs less in ranking than the plain area plot with the same score.
		return new HTML5PlotProvider.PlotMatchResult(lineMatch.getMatchingScore(), lineMatch.getUsageFactor() / 2);
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5StepAreaChartDescriptionPlotBuilder();
	}
}
