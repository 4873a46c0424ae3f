/*
 * Configures a heatmap of numerical columns that always reports a color axis. Its limits depend on
 * whether the plot configuration has aggregation enabled. Without aggregation it allows 2000 rows
 * and 500 columns and offers an optional y-axis column setting. With aggregation the row count is
 * unlimited, but two or more group-by columns cut it to one value column. getMatchingFactorForData
 * compares the row count with the limit reported for an empty configuration of this type and
 * scores either the raw-data case or the aggregation case. The suggested defaults pick the best
 * numerical columns, capped by getMaxNumberOfColumns, and the best category column as the y axis.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5HeatmapChartDescriptionPlotBuilder;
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
 * Plot provider for heatmap plots.
 *
 */
public class HTML5HeatmapPlotProvider extends HTML5PlotProvider {
	/**
	 * Column cap used whenever two group-by columns do not reduce it to one.
	 */
	private static final int MAX_COLUMNS = 500;
	/** Plot type */
	public static final String TYPE = "heatmap";

	/** used to choose y axis column */
	public static final String HEATMAP_COLUMN_Y_AXIS = "y_axis_column";


	@Override
	public Collection<DataType> getSupportedDataTypes() {
		return Arrays.asList(DataType.NUMERICAL);
	}

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		// With aggregation enabled the row count is Integer.MAX_VALUE; otherwise 2000 rows is the
		// limit. getMatchingFactorForData uses this limit to choose its scoring branch.
		if(plotConfig.getAggregationConfiguration().isEnabled()) {
			return Integer.MAX_VALUE;
		} else {
			return 2000;
		}
	}

	@Override
	public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
		if(plotConfig.getAggregationConfiguration().isEnabled()) {
			// aggregation -> can reduce to 1 single y column!
			if(plotConfig.getAggregationConfiguration().getGroupByColumns().size() < 2) {
				return MAX_COLUMNS;
			} else {
				return 1;
			}
		} else {
			return MAX_COLUMNS;
		}
	}

	@Override
	public boolean isCombinable() {
		return false;
	}

	@Override
	public boolean supportsXAxisColumn(final ChartPlotConfiguration plotConfig) {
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
		// TWO_GROUPS aggregation; getMaxNumberOfColumns restricts the value columns to one once
		// two group-by columns are set.
		return AggregationSupport.TWO_GROUPS;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		int score = 0;
		final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		// The row count is checked against the limit of a fresh empty configuration. Within it,
		// the raw-data case is scored; above it, the aggregation case.
		if(data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			final String bestCategoryColumn = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
			// The raw case needs more than one row, a numerical column and a category column.
			// Example: 20 numerical columns give 75 + 20/4 = 80. Integer division means 11 columns
			// add only 2, and 10 or fewer add nothing.
			if(data.size() > 1 && numberOfNumericalColumns > 0 && bestCategoryColumn != null) {
				// do not use if only one data point!
				score += 75;
				if(numberOfNumericalColumns > 10) {
					score += numberOfNumericalColumns/4; // heatmaps are good when many columns are used
				}
			}
		} else {
			// use aggregation
			final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
			// The aggregation case requires a grouping nominal column instead of a category
			// column, and its base is 50 rather than 75. Example: 12 numerical columns give 50 +
			// 12/4 = 53.
			if(data.size() > 1 && bestGroupingNominalColumn != null && numberOfNumericalColumns > 0) { // do not use if only one data point!
				score += 50;
				if(numberOfNumericalColumns > 10) {
					score += numberOfNumericalColumns/4; // heatmaps are good when many columns are used
				}
			}
		}
		// The second argument is fixed at 0.4 for this provider.
		return new PlotMatchResult(score, 0.4);
	}


	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
		List<ProviderConfiguration> list = new ArrayList<>(1);
		// The y-axis column setting is offered only when aggregation is off. With aggregation on,
		// the returned list is empty.
		if(!plotConfig.getAggregationConfiguration().isEnabled()) {
			list.add(new ProviderColumnConfiguration(HEATMAP_COLUMN_Y_AXIS, false, false, DataType.NOMINAL, DataType.DATE_TIME));
		}
		return list;
	}

	@Override
	public boolean hasColorAxis(ChartPlotConfiguration plotConfig, ChartData data) {
		// Returns true regardless of the configuration or data.
		return true; // colorScheme!
	}


	@Override
	public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
		//create new chart plot configuration
		final ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
		// Passes null as the category column, which the fill method below never reads.
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));

	}


	@Override
	public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryAxisColumn, final ChartData data) {
		plotConfig.setPlotType(TYPE);
		// This provider is passed to getBestNumericalPlotColumns. The cap comes from the
		// aggregation state of the configuration passed in.
		plotConfig.setColumns(ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this).stream().limit(getMaxNumberOfColumns(plotConfig)).collect(Collectors.toList()));
		// get y axis column
		final String bestCategoryColumnOrNull = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
		// The y-axis entry is written only when a category column is found. Otherwise the
		// additional columns are left unchanged.
		if (bestCategoryColumnOrNull != null) {
			final Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
			additionalColumns.put(HEATMAP_COLUMN_Y_AXIS, bestCategoryColumnOrNull);
			plotConfig.setAdditionalColumns(additionalColumns);
		}
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5HeatmapChartDescriptionPlotBuilder();
	}

}
