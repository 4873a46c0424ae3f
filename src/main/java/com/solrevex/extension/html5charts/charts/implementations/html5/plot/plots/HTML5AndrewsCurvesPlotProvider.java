/*
 * Scores and builds Andrews curves, which take everything else from the parallel coordinates
 * provider but allow up to ten value columns and use their own description builder. The match
 * score favours several numeric columns and a grouping column.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AndrewsCurvesChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

public class HTML5AndrewsCurvesPlotProvider extends HTML5ParallelCoordinatesPlotProvider {

	public static final String TYPE = "andrews_curves";

	@Override
	public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
		return 10;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		int matchingScore = 0;

		final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);

		// Data over the row limit, or with fewer than two numeric columns, keeps a score of 0.
		// Otherwise the score starts at 50, loses 2 per numeric column once there are more than 6,
		// and gains 30 with a grouping column. For example, 8 numeric columns and a group give
		// 50-16+30 = 64.
		if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			if (numberOfNumericalColumns > 1) {
				matchingScore += 50;
				if (numberOfNumericalColumns > 6) {
					matchingScore -= numberOfNumericalColumns * 2;
				}
				if (bestGroupingNominalColumn != null) {
					matchingScore += 30;
				}
			}
		}

		return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.2);
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5AndrewsCurvesChartDescriptionPlotBuilder();
	}
}
