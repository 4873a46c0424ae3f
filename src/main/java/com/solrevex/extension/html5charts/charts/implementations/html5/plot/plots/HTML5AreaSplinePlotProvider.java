/*
 * Area spline variant of the area plot. It uses the same scoring but a usage factor one fifth as
 * large, and a fixed 5000-row limit when aggregation is off.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;

public class HTML5AreaSplinePlotProvider extends HTML5AreaPlotProvider {

	public static final String TYPE = "areaspline";

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		// Aggregation support is SINGLE_GROUP, inherited from the area provider, so only the
		// configuration's enabled flag decides between an unlimited and a 5000-row limit.
		if (getAggregationSupport() != AggregationSupport.NONE) {
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				return Integer.MAX_VALUE;
			}
		}
		return 5000L;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		final HTML5PlotProvider.PlotMatchResult lineMatch = super.getMatchingFactorForData(data);
		// The score passes through unchanged, and the area provider's 0.75 usage factor becomes
		// 0.15.
		return new HTML5PlotProvider.PlotMatchResult(lineMatch.getMatchingScore(), lineMatch.getUsageFactor() / 5);
	}

}
