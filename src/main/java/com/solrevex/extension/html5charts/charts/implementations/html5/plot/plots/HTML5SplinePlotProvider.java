/*
 * Spline variant of the line provider that keeps the line score but scales its usage factor down,
 * reports the type key spline and caps the number of data points.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;

/**
 * Plot provider for a spline plot.
 */
public class HTML5SplinePlotProvider extends HTML5LinePlotProvider {

    public static final String TYPE = "spline";

    @Override
    public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
        // Unlimited points only when this provider supports aggregation and the configuration has
        // it enabled; otherwise the cap is 5000 rows.
        if (getAggregationSupport() != AggregationSupport.NONE && plotConfig.getAggregationConfiguration().isEnabled()) {
            return Integer.MAX_VALUE;
        }
        return 5000;
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        HTML5PlotProvider.PlotMatchResult lineMatch = super.getMatchingFactorForData(data);
        // not very obvious as spline, make sure it is very low
        return new HTML5PlotProvider.PlotMatchResult(lineMatch.getMatchingScore(), lineMatch.getUsageFactor() / 5.0);
    }
}
