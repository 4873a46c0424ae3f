/*
 * Scores data for a bar chart, which suits a category column with up to ten numeric columns and a
 * modest number of rows. Larger data only scores when it has a numeric column and a grouping
 * column.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

public class HTML5BarPlotProvider extends HTML5AbstractSeriesPlotProvider {

	public static final String TYPE = "bar";

	@Override
	public AggregationSupport getAggregationSupport() {
		return AggregationSupport.SINGLE_GROUP;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}

	@Override
	public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
		int matchingScore = 0;

		final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		final int dataSize = data.size();

		// Empty data fails this test and falls to the else branch, which also keeps the later 80 /
		// dataSize from dividing by zero. With 2 numeric columns: 4 rows give 80+20-20-20 = 60, 10
		// rows give 100, and 50 rows give 80-10 = 70.
		if (dataSize > 0 && dataSize <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			final String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
			if (colName != null) {
				if (numberOfNumericalColumns > 0 && numberOfNumericalColumns <= 10) {
					matchingScore += 80;
					if (numberOfNumericalColumns > 4) {
						matchingScore -= 4 * (numberOfNumericalColumns / 4);
					}
					if (dataSize < 15) {
						matchingScore += 20;
					} else if (dataSize > 40) {
						matchingScore -= dataSize - 40;
					}
					if (dataSize < 6) {
						matchingScore -= 20;
						matchingScore -= 80 / dataSize;
					}
				}
			}
		} else {
			if (numberOfNumericalColumns > 0) {
				final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
				if (bestGroupingNominalColumn != null) {
					// For empty or oversized data, a numeric column plus a grouping column is
					// worth 75, and anything else stays at 0.
					matchingScore += 75;
				}
			}
		}

		return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.65);
	}
}
