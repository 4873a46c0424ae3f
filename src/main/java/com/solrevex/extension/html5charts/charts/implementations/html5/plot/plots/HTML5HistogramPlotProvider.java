/*
 * Configures a histogram over numerical or date-time column values, with an optional nominal or
 * date-time grouping column and a bin count setting from 1 to 1000 that defaults to 10. Setting
 * the grouping column limits the plot to one value column; without it, ten are allowed.
 * getMatchingFactorForData gives 50 to any non-empty data with a usable column, penalises fewer
 * than 10 rows and rewards each full 100000 rows. The suggested defaults pick one column, the
 * first best numerical one or else the first best date-time one, and set the bin count to 10.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5HistogramChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderIntegerConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Plot provider for histogram plots (Histogram is a plot that shows the frequency of data points in "bins" of a continuous variable i.e. distribution).
 * Parameter: Bin number, domain column
 *
 */
public class HTML5HistogramPlotProvider extends HTML5AbstractSeriesPlotProvider {

    /** Column id. */
    public static final String PLOT_COLUMN_GROUP = "group";
	
    /**
     * Key under which the bin count is offered as an integer setting and stored in the
     * type-specific configuration.
     */
    public static final String HISTOGRAM_KEY_BIN_NUMBER = "histogram_bin_number";
    
	/** Plot type */
	public static final String TYPE = "histogram";


	@Override
	public Collection<DataType> getSupportedDataTypes() {
		return Arrays.asList(DataType.NUMERICAL, DataType.DATE_TIME);
	}

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		// The row limit is Integer.MAX_VALUE whatever the configuration holds.
		return Integer.MAX_VALUE;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
		// Whether a grouping column is set is decided by isValueSet on the "group" entry. If set,
		// only one value column is allowed.
		if(ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getAdditionalColumns().get(PLOT_COLUMN_GROUP))) {
			return 1; // not combinable
		} else {
			return 10;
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
	public PlotMatchResult getMatchingFactorForData(ChartData data) {
		int score = 0;
		final int dataSize = data.size();
		// Requiring dataSize > 0 also guards the division 40 / dataSize below.
		if(dataSize > 0 && dataSize <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
			int numberOfDatetimeColumns = ChartConfigUtilities.INSTANCE.getBestDatetimePlotColumns(data).size();
			// Examples: 5 rows give 50 - 20 - 8 = 22; 1 row gives 50 - 20 - 40 = -10. From 10 to
			// 100000 rows the score is 50, and 250000 rows give 50 + 10 * 2 = 70.
			if(numberOfNumericalColumns > 0 || numberOfDatetimeColumns > 0) {
				score += 50;
				if(dataSize < 10) { // making histograms with rather small frequencies looks bad, especially when many categories are shown
					score -= 20;
					score -= 40 / dataSize; // the fewer data points, the larger the penalty
				} else 	if(data.size() > 100000) {
					score += 10 * (data.size() / 100000); // histograms are best with large frequencies
				} 
			}
		}
		// The second argument is fixed at 0.75 for this provider.
		return new PlotMatchResult(score, 0.75);
	}

	@Override
	public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
		// Two settings are offered in order: the grouping column, then the integer bin count
		// bounded to 1..1000 with default 10.
		List<ProviderConfiguration> list = new ArrayList<>(2);
		// add grouping
		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_GROUP, false, false, DataType.NOMINAL, DataType.DATE_TIME));
		// add bin number
		list.add(new ProviderIntegerConfiguration(HISTOGRAM_KEY_BIN_NUMBER, false, false, 1, 1000).withDefault(10));
		return list;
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
	public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
		final ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType());
		// Passes null as the category column, which the fill method ignores.
		fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
		configuration.setPlotConfigurations(Arrays.asList(plotConfig));
	}

	@Override
	public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration plotConfig, String categoryColumn, ChartData data) {
		plotConfig.setPlotType(getPlotType());

		// select one numerical value column as default
		String valueCol = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this).stream().findFirst().orElse(null);
		if(valueCol == null) {
			// try a time column
			valueCol = ChartConfigUtilities.INSTANCE.getBestDatetimePlotColumns(data).stream().findFirst().orElse(null);
		}
		// If neither a numerical nor a date-time column is found, the columns are left as they
		// were. The bin count is still set to 10 afterwards.
		if (valueCol != null) {
			plotConfig.setColumns(Collections.singletonList(valueCol));

		}


		// set default bin number
		plotConfig.getTypeSpecificConfiguration().setValue(HISTOGRAM_KEY_BIN_NUMBER, 10);

	}


	@Override
	public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
		// Each call returns a new builder instance.
		return new HTML5HistogramChartDescriptionPlotBuilder();
	}
}
