/*
 * Bell curve variant of the histogram. It takes the histogram score but a tenth of its usage
 * factor, accepts up to a million rows whatever the configuration, and draws through its own
 * description builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5BellcurveChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;

import java.util.ArrayList;
import java.util.List;

public class HTML5BellcurvePlotProvider extends HTML5HistogramPlotProvider {

	public static final String TYPE = "bellcurve";

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		return 1_000_000;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
		// Builds a new one-entry list on each call. It offers a group column of nominal or
		// date-time type under the boxplot provider's key name.
		final List<ProviderConfiguration> list = new ArrayList<>(1);
		list.add(new ProviderColumnConfiguration(HTML5BoxplotPlotProvider.PLOT_COLUMN_GROUP, false, false,
				new DataType[]{DataType.NOMINAL, DataType.DATE_TIME}));
		return list;
	}

	@Override
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		final HTML5PlotProvider.PlotMatchResult histogramMatch = super.getMatchingFactorForData(data);
		// The score itself is kept; the usage factor is divided by ten, so a histogram usage
		// factor of 0.5 would become 0.05.
		return new HTML5PlotProvider.PlotMatchResult(histogramMatch.getMatchingScore(), histogramMatch.getUsageFactor() / 10);
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5BellcurveChartDescriptionPlotBuilder();
	}
}
