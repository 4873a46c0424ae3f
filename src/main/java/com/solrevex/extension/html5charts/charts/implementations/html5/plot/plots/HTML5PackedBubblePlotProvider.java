/*
 * Supplies a packed bubble chart to the chart-suggestion framework, limited to one numerical
 * column, 2000 data points, no x-axis, and no stacking, polar, combining or aggregation.
 * getMatchingFactorForData scores a data set using the same column helpers that
 * fillPlotConfigurationWithSuggestedDefaults later uses to choose the value, name and color
 * columns, so a high score goes with defaults that fill those slots.
 * fillChartConfigurationWithSuggestedDefaults builds an empty plot configuration, fills it through
 * the plot-level method and installs it as the chart's only plot. createPlotBuilder hands
 * rendering to the packed bubble builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5PackedBubbleChartDescriptionPlotBuilder;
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
 * Packed bubble plot.
 *
 */
public class HTML5PackedBubblePlotProvider extends HTML5PlotProvider {

	/**
	 * Returned by getMaxNumberOfColumns, so the suggested defaults keep only the first numerical
	 * column.
	 */
	private static final int MAX_COLUMNS = 1;

	public static final String TYPE = "packedbubble";

	/**
	 * Key for the bubble name column in the plot's additional columns; getAdditionalConfigurations
	 * and the plot-level fill must use the same key.
	 */
	public static final String PLOT_COLUMN_NAME = "packedbubble_name";

	public static final String PLOT_COLUMN_COLOR = "color";

	@Override
	public Collection<DataType> getSupportedDataTypes() {
		return Arrays.asList(DataType.NUMERICAL);
	}

	@Override
	public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
		// Fixed limit whatever plotConfig holds; getMatchingFactorForData compares the row count
		// against it.
		return 2000;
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

		// The empty configuration only satisfies the method signature, since the limit ignores it;
		// data with more than 2000 rows skips all scoring and gets 0.
		if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {

			int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
			String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
			String bestCategoryColumn = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);

			// Scores add up: one numerical column plus a category and a grouping column gives
			// 20+30+20+30 = 100, while three numerical columns with neither gives only 20.
			if (numberOfNumericalColumns >= 1) {
				score += 20;
				if (bestCategoryColumn != null) {
					score += 30;
				}
				if (numberOfNumericalColumns == 1) {
					score += 20;
				}
				if (bestGroupingNominalColumn != null) {
					score += 30;
				}
			}
		}

		// The usage factor is the same whatever the score.
		double usageFactor = 0.49;
		return new PlotMatchResult(score, usageFactor);
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {
		List<ProviderConfiguration> list = new ArrayList<>(2);

		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_NAME, false, false, DataType.NOMINAL));
		// The color slot accepts nominal and date-time columns, while the name slot above accepts
		// nominal only.
		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_COLOR, false, false, DataType.NOMINAL, DataType.DATE_TIME));

		return list;
	}

	@Override
	public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration configuration, ChartData data) {
		ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
		// Null is passed as category column because the plot-level fill below never reads it.
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		// Replaces any existing plot list with this single plot.
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));
	}

	@Override
	public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration plotConfig, String categoryColumn, ChartData data) {
		plotConfig.setPlotType(TYPE);
		// Keeps at most MAX_COLUMNS columns, taken in the order getNumericalColumns returns them.
		plotConfig.setColumns(ChartConfigUtilities.INSTANCE.getNumericalColumns(data).stream().limit(getMaxNumberOfColumns(plotConfig))
				.collect(Collectors.toList()));

		Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
		// The helper can return null, and that null is then stored as the name column, just as a
		// missing grouping column is stored for color.
		additionalColumns.put(PLOT_COLUMN_NAME, ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data));
		additionalColumns.put(PLOT_COLUMN_COLOR, ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data));
		// The map from the getter is changed and then set back, so the update holds whether or not
		// the getter returns a copy.
		plotConfig.setAdditionalColumns(additionalColumns);

	}

	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		return new HTML5PackedBubbleChartDescriptionPlotBuilder();
	}

}
