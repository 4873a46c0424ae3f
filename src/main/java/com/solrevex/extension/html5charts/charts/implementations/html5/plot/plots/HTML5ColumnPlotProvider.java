/*
 * Scores data for a column chart. It prefers a category column with at most six numeric columns
 * and few rows, and gives data over the row limit a high score when it also has a grouping column.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

public class HTML5ColumnPlotProvider extends HTML5AbstractSeriesPlotProvider {

	public static final String TYPE = "column";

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
		if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
			final String catColName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
			final String groupName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
			// The base is 80 with a category column and 50 with only a grouping column. With 5 or
			// 6 numeric columns, 5 times the remainder after dividing by four is taken off, so 6
			// columns lose 10. Without a grouping column, up to 6 rows add 20 and more rows cost
			// one point each: 2 numeric columns give 100 over 5 rows and 50 over 30 rows. With a
			// grouping column the row count is ignored.
			if ((catColName != null || groupName != null) && numberOfNumericalColumns > 0 && numberOfNumericalColumns <= 6) {
				if (catColName != null) {
					matchingScore += 80;
				} else {
					matchingScore += 50;
				}
				if (numberOfNumericalColumns > 4) {
					matchingScore -= 5 * (numberOfNumericalColumns % 4);
				}
				if (groupName == null && data.size() <= 6) {
					matchingScore += 20;
				} else if (groupName == null) {
					matchingScore -= data.size();
				}
			} else if (catColName != null && numberOfNumericalColumns == 0) {
				// A category column with no numeric columns still scores 40.
				matchingScore += 40;
			}
		} else {
			// Over the limit, a numeric column earns 100 with a grouping column and 25 without
			// one.
			if (numberOfNumericalColumns > 0) {
				final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
				if (bestGroupingNominalColumn != null) {
					matchingScore += 100;
				} else {
					matchingScore += 25;
				}
			}
		}

		return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.85);
	}
}
