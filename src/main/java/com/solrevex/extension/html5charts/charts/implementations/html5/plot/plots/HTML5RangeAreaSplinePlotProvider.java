/*
 * Supplies a spline-curved area range chart with a fixed 10000-point limit and a further cut usage
 * factor.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;

/**
 * Area spline range plot
 *
 */
public class HTML5RangeAreaSplinePlotProvider extends HTML5RangeAreaPlotProvider {

	public static final String TYPE = "areasplinerange";

	@Override
	public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
		// Fixed limit that ignores plotConfig.
		return 10000;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		PlotMatchResult areaRangeMatch = super.getMatchingFactorForData(data);
		// The parent already halves the range factor, so dividing by 5 leaves one tenth of it: 0.4
		// becomes 0.04.
		return new PlotMatchResult(areaRangeMatch.getMatchingScore(), areaRangeMatch.getUsageFactor() / 5.0);
	}

}
