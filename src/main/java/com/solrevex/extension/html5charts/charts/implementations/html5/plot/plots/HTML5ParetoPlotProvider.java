/*
 * Supplies a Pareto chart on top of the series plot base. It allows one column, no stacking,
 * combining or polar form, and a single aggregation group. When aggregation is enabled the
 * data-point limit is lifted, otherwise it stays at 50000. getMatchingFactorForData prefers small
 * data sets with a category column, and the chart-level fill installs one plot filled by the
 * inherited plot-level defaults.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5ParetoChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pareto plot
 *
 */
public class HTML5ParetoPlotProvider extends HTML5AbstractSeriesPlotProvider {

	public static final String TYPE = "pareto";

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public boolean isStackingSupported() {
		return false;
	}

	@Override
	public AggregationSupport getAggregationSupport() {
		// Because this is never NONE, getMaxSupportedDataPoints always goes on to check the plot's
		// aggregation switch.
		return AggregationSupport.SINGLE_GROUP;
	}

	@Override
	public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
		if (getAggregationSupport() != AggregationSupport.NONE) {
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				// With aggregation enabled the row count is not limited, because rows are reduced
				// before plotting.
				return Integer.MAX_VALUE;
			}
		}
		return 50000;
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {
		// No extra column or option slots beyond those of the series base.
		return Collections.emptyList();
	}

	@Override
	public int getMaxNumberOfColumns(ChartPlotConfiguration plotConfig) {
		return 1;
	}

	@Override
	public boolean isCombinable() {
		return false;
	}

	@Override
	public boolean canBePolar() {
		return false;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		int score = 0;

		// Computed before the size check, so the helper runs even for data above the limit.
		int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

		if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			String bestCategoryColumn = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
			// Fewer than 20 rows with a numerical column score 50, minus 2 per row above six, plus
			// 50 for a category column: 5 rows give 100, 10 rows give 80, 19 rows give 62.
			if (data.size() < 20 && numberOfNumericalColumns > 0) {
				score += 50;
				if (data.size() > 6) {
					score -= (2 * data.size());
				}
				if (bestCategoryColumn != null) {
					score += 50;
				}
			} else if (numberOfNumericalColumns > 0) {
				String groupByName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
				if (groupByName != null) {
					score += 25;
				}
			}
		}

		// The usage factor is fixed whatever the score.
		double usageFactor = 0.5;
		return new PlotMatchResult(score, usageFactor);
	}

	@Override
	public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration configuration, ChartData data) {
		ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType());
		// Null is passed as category column, and the inherited plot-level fill supplies the
		// defaults.
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5ParetoChartDescriptionPlotBuilder();
	}

}
