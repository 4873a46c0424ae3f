/*
 * Rates how well data fits an area chart. It rewards numeric value columns against a category
 * axis, especially a date-time one, and penalises very short or very long series. Data over the
 * row limit only scores when it has a numeric column and a grouping column.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

public class HTML5AreaPlotProvider extends HTML5AbstractSeriesPlotProvider {

	public static final String TYPE = "area";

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
			if (numberOfNumericalColumns > 0) {

				// Within the limit the base is 50. Above 4 numeric columns, each full group of
				// four costs 4, so 9 columns lose 8. A category column adds 30, plus 10 if nominal
				// or 20 if date-time. Under 15 rows costs 20 plus 40 minus the row count: 10 rows
				// with a date-time axis score 50+30+20-20-30 = 50. 3000 rows score 100-20-6 = 74.
				matchingScore += 50;
				if (numberOfNumericalColumns > 4) {
					matchingScore -= 4 * (numberOfNumericalColumns / 4);
				}

				final String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
				if (colName != null) {
					matchingScore += 30;
					if (data.getColumn(colName).isNominal()) {
						matchingScore += 10;
					} else if (data.getColumn(colName).isDateTime()){
						matchingScore += 20;
					}
				}
				if (data.size() < 15) {
					matchingScore -= 20;
					matchingScore -= 40 - data.size();
				} else if (data.size() > 1000) {
					matchingScore -= 20;
					matchingScore -= 2 * (data.size() / 1000);
				}
			}
		} else {
			if (numberOfNumericalColumns > 0) {
				final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
				if (bestGroupingNominalColumn != null) {
					matchingScore += 25;
				}
			}
		}

		return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.75);
	}
}
