/*
 * Supplies a pie chart on the single-plot base. It reuses the base score but raises the usage
 * factor, and it adds one boolean option that switches the chart to a donut.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderBooleanConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie plot: Supports a boolean parameter that changes this to a donut chart with an empty inner circle.
 *
 */
public class HTML5PiePlotProvider extends HTML5AbstractSinglePlotProvider {

	/**
	 * Option key read from the plot configuration to decide whether the pie is drawn as a donut.
	 */
	public static final String KEY_DONUT = "pie_as_donut";

	public static final String TYPE = "pie";

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		PlotMatchResult match = super.getMatchingFactorForData(data);
		// The score is unchanged and only the usage factor rises by 0.45, so a base factor of 0.5
		// becomes 0.95.
		return new PlotMatchResult(match.getMatchingScore(), match.getUsageFactor() + 0.45);
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {
		List<ProviderConfiguration> list = new ArrayList<>(1);
		// Defaults to false, so a new plot draws as a plain pie until the option is set.
		list.add(new ProviderBooleanConfiguration(KEY_DONUT, false, false).withDefault(false));
		return list;
	}

}
