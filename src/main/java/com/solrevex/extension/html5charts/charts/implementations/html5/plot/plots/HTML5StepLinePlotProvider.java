/*
 * Step-line variant of the line provider that reuses the line scoring with a halved usage factor,
 * reports the type key stepline and builds its chart description with a step-line builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5StepLineChartDescriptionPlotBuilder;

/**
 * Plot provider for a step line plot.
 */
public class HTML5StepLinePlotProvider extends HTML5LinePlotProvider {

    public static final String TYPE = "stepline";

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        HTML5PlotProvider.PlotMatchResult lineMatch = super.getMatchingFactorForData(data);
        // not very obvious as stepline, make sure it is lower than line
        return new HTML5PlotProvider.PlotMatchResult(lineMatch.getMatchingScore(), lineMatch.getUsageFactor() / 2.0);
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5StepLineChartDescriptionPlotBuilder();
    }
}
