/*
 * Supplies a parallel coordinates chart to the chart-suggestion framework: up to 100 numerical
 * columns, 10000 data points, an optional group column, and no x-axis, stacking, polar, combining
 * or aggregation. getMatchingFactorForData rewards data with more than three numerical columns and
 * a grouping column, and fillPlotConfigurationWithSuggestedDefaults picks exactly those columns.
 * fillChartConfigurationWithSuggestedDefaults wraps that plot-level fill into a one-plot chart.
 * createPlotBuilder returns the matching builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5ParallelCoordinatesChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Parallel coordinates plot (cannot be combined with other charts).
 *
 */
public class HTML5ParallelCoordinatesPlotProvider extends HTML5PlotProvider {

	/**
	 * Used by getMaxNumberOfColumns and so caps the default column list at 100 numerical columns.
	 */
	protected static final int MAX_COLUMNS = 100;

	public static final String TYPE = "parallel_coordinates";

	/**
	 * Key for the grouping column in the plot's additional columns; it is shared by
	 * getAdditionalConfigurations and the plot-level fill.
	 */
	public static final String PLOT_COLUMN_GROUP = "group";

	@Override
	public Collection<DataType> getSupportedDataTypes() {
		return Arrays.asList(DataType.NUMERICAL);
	}

	@Override
	public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
		// Fixed limit whatever plotConfig holds; data with more rows scores 0 in
		// getMatchingFactorForData.
		return 10000;
	}

	@Override
	public int getMaxNumberOfColumns(ChartPlotConfiguration plotConfig) {
		return MAX_COLUMNS;
	}

	@Override
	public boolean isCombinable() {
		return false;
	}

	@Override
	public boolean supportsXAxisColumn(ChartPlotConfiguration plotConfig) {
		return false;
	}

	@Override
	public boolean canBePolar() {
		return false;
	}

	@Override
	public boolean isStackingSupported() {
		return false;
	}

	@Override
	public AggregationSupport getAggregationSupport() {
		return AggregationSupport.NONE;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		int score = 0;

		// The empty configuration only satisfies the signature, because the limit ignores it.
		if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {

			int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
			String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);

			// Three or fewer numerical columns score 0. Beyond six columns each column costs 2
			// points: 5 columns with a group give 50+30 = 80, 10 columns with a group give
			// 50-20+30 = 60, and 40 columns without a group give 50-80 = -30, so the score can go
			// negative.
			if (numberOfNumericalColumns > 3) {
				score += 50;
				if (numberOfNumericalColumns > 6) {
					score -= (numberOfNumericalColumns * 2);
				}
				if (bestGroupingNominalColumn != null) {
					score += 30;
				}
			}
		}

		// The usage factor is fixed and does not depend on the score.
		double usageFactor = 0.2;
		return new PlotMatchResult(score, usageFactor);
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {

		List<ProviderConfiguration> list = new ArrayList<>(1);
		// The group slot accepts nominal and date-time columns.
		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_GROUP, false, false, DataType.NOMINAL, DataType.DATE_TIME));

		return list;
	}

	@Override
	public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration configuration, ChartData data) {
		// Null is passed as category column because the plot-level fill does not read it.
		ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType());
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));
	}

	@Override
	public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration plotConfig, String categoryColumn, ChartData data) {
		plotConfig.setPlotType(getPlotType());

		// Takes the numerical columns in helper order and stops after MAX_COLUMNS.
		plotConfig.setColumns(ChartConfigUtilities.INSTANCE.getNumericalColumns(data).stream().limit(getMaxNumberOfColumns(plotConfig))
				.collect(Collectors.toList()));

		// Can be null when the data has no suitable grouping column; the null is stored as is.
		String groupColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);

		Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
		additionalColumns.put(PLOT_COLUMN_GROUP, groupColumn);
		// Writes the changed map back so the update holds even if the getter returned a copy.
		plotConfig.setAdditionalColumns(additionalColumns);
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5ParallelCoordinatesChartDescriptionPlotBuilder();
	}

}
