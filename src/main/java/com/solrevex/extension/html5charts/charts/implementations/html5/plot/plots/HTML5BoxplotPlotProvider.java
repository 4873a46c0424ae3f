/*
 * Describes the boxplot: any number of rows, no aggregation, no stacking, no polar form, no x-axis
 * column and no combining, plus an optional group column of nominal or date-time type. Choosing a
 * group column cuts the allowed value columns from 100 to one, so the maximum column count depends
 * on the current configuration. Matching looks only at the shape of the columns, never at the row
 * count.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5BoxplotChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.List;

public class HTML5BoxplotPlotProvider extends HTML5AbstractSeriesPlotProvider {

	/**
	 * Also used by the bell curve provider as the key of its group column; getMaxNumberOfColumns
	 * looks up the same key in the plot's additional columns.
	 */
	public static final String PLOT_COLUMN_GROUP = "group";

	private static final String TYPE = "boxplot";

	/**
	 * Upper bound on value columns when no group column is set, and the step size of the scoring
	 * penalty for very wide data.
	 */
	private static final int MAX_COLUMNS = 100;

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
		// Once a group column is set, only one value column is allowed; otherwise up to
		// MAX_COLUMNS are.
		if (ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getAdditionalColumns().get(PLOT_COLUMN_GROUP))) {
			return 1;
		}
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
	public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
		final List<ProviderConfiguration> list = new ArrayList<>(1);
		list.add(new ProviderColumnConfiguration(PLOT_COLUMN_GROUP, false, false,
				new DataType[]{DataType.NOMINAL, DataType.DATE_TIME}));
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
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		int matchingScore = 0;

		final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		// Any numeric column gives 50, and above 100 columns each full hundred costs 8, so 250
		// columns score 50-16 = 34. A grouping column with fewer than 5 distinct nominal values
		// adds 50, so 3 numeric columns split by a 3-value group score 100.
		if (numberOfNumericalColumns > 0) {
			matchingScore += 50;
			if (numberOfNumericalColumns > MAX_COLUMNS) {
				matchingScore -= 8 * (numberOfNumericalColumns / MAX_COLUMNS);
			}
			final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
			if (bestGroupingNominalColumn != null) {
				final int distinctValues = data.getColumn(bestGroupingNominalColumn).getStatistics().getDistinctNominalValueCount();
				if (distinctValues < 5) {
					matchingScore += 50;
				}
			}
		}
		return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.2);
	}

        @Override
        public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
            return new HTML5BoxplotChartDescriptionPlotBuilder();
        }
}
