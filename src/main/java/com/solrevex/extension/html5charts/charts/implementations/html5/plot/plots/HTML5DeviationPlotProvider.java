/*
 * Configures a plot that accepts only numerical columns, up to 100 of them, plus an optional
 * nominal or date-time grouping column, with no x-axis column, polar mode, stacking, combining or
 * aggregation. getMatchingFactorForData scores the data: it needs more than three and at most 100
 * numerical columns, and a grouping column with exactly two distinct values adds the most. The
 * suggested-defaults methods build a plot configuration from the numerical columns, capped by
 * getMaxNumberOfColumns, and store the best grouping column under the "group" key.
 * createPlotBuilder supplies the builder that turns that configuration into a chart description.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5DeviationChartDescriptionPlotBuilder;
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
 * Plot provider for deviation plots.
 *
 */
public class HTML5DeviationPlotProvider extends HTML5PlotProvider {

	/**
	 * Upper bound on value columns, shared by getMaxNumberOfColumns, the upper end of the scoring
	 * range in getMatchingFactorForData and the limit applied when filling defaults.
	 */
	private static final int MAX_COLUMNS = 100;

	/** Plot type */
	public static final String TYPE = "deviation";

	/** Grouping */
	public static final String PLOT_COLUMN_GROUP = "group";

	@Override
	public Collection<DataType> getSupportedDataTypes() {
		return Arrays.asList(DataType.NUMERICAL);
	}

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		// The row limit is Integer.MAX_VALUE whatever the configuration holds.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
		return MAX_COLUMNS;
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
		return AggregationSupport.NONE;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		int score = 0;
		// Only the count of the best numerical columns is used here, and the second argument is
		// null.
		final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
		// Outside 4..100 numerical columns the score stays 0 whatever the grouping. Example: 6
		// columns and a grouping column with 2 distinct values give 25 + 6 + 30 = 61. With 4 or
		// more distinct values the grouping adds nothing.
		if(numberOfNumericalColumns > 3 && numberOfNumericalColumns <=MAX_COLUMNS) {
			score += 25;
			score += numberOfNumericalColumns;
			if(bestGroupingNominalColumn != null) {
				// The distinct count comes from the column statistics. When no grouping column is
				// found, the grouping bonus is skipped entirely.
				if(data.getColumn(bestGroupingNominalColumn).getStatistics().getDistinctNominalValueCount() == 1) {
					score += 10; // not great
				} else if(data.getColumn(bestGroupingNominalColumn).getStatistics().getDistinctNominalValueCount() == 2) {
					score += 30; // ideal
				} else if(data.getColumn(bestGroupingNominalColumn).getStatistics().getDistinctNominalValueCount() == 3) {
					score += 10; // ok
				} // else: more than 3 is too much
			}
		}
		// The second argument is fixed at 0.55 for this provider, whatever the score.
		return new HTML5PlotProvider.PlotMatchResult(score, 0.55);
	}


	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
		List<ProviderConfiguration> list = new ArrayList<>(1);
		// A single optional column setting under the "group" key that accepts nominal or date-time
		// columns.
		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_GROUP, false, false, DataType.NOMINAL, DataType.DATE_TIME));
		return list;
	}


	@Override
	public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
		//create new chart plot configuration
		final ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
		// Passes null as the category column, which the fill method below never reads.
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		// Replaces any existing plot configurations with this single one.
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));
	}


	@Override
	public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryAxisColumn, final ChartData data) {
		plotConfig.setPlotType(TYPE);
		// Keeps the numerical columns in the order getNumericalColumns returns them and drops any
		// beyond the first 100.
		plotConfig.setColumns(ChartConfigUtilities.INSTANCE.getNumericalColumns(data).stream().limit(getMaxNumberOfColumns(plotConfig)).collect(Collectors.toList()));

		// get grouping column
		final Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
		// The entry is written even when no grouping column is found, so the key may map to null.
		// The map is written back through the setter after the put.
		additionalColumns.put(PLOT_COLUMN_GROUP, ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data));
		plotConfig.setAdditionalColumns(additionalColumns);
	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5DeviationChartDescriptionPlotBuilder();
	}
}
