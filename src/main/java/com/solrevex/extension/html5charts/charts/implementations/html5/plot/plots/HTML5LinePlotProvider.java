package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

/**
 * Plot provider for line plots.
 * 
 */
public class	HTML5LinePlotProvider extends HTML5AbstractSeriesPlotProvider {

	/** Plot type */
	public static final String TYPE = "line";


	@Override
	public AggregationSupport getAggregationSupport() {
		return AggregationSupport.SINGLE_GROUP;
	}

	@Override
	public String getPlotType() {
		return TYPE;
	}


	@Override
	public PlotMatchResult getMatchingFactorForData(final ChartData data) {
		int score = 0;
		int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
		// Data within the row limit of a fresh line configuration is scored in detail. Beyond that
		// limit, only a grouping column adds score.
		if(data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) { // due to aggregation rules
			if(numberOfNumericalColumns > 0) {
				score += 50;
				// The penalty grows per full 4 columns. For example, 9 columns lose 4 * 2 = 8.
				if(numberOfNumericalColumns > 4) {
					// too much is also not good
					score -= 4 * (numberOfNumericalColumns / 4);
				}
				final String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
				// category column make a line plot pretty
				if(colName != null) {
					score += 30;
					if(data.getColumn(colName).isNominal()) {
						score += 10;
					} else if(data.getColumn(colName).isDateTime()) {
						score += 20;
					}
				}
				// line plots with very few data points looks bad (too much empty space)
				if(data.size() < 15) {
					score -= 20; // harsh punishment
					// For example, 10 rows lose 20 + 30 = 50.
					score -= (40 - data.size());
				} else {
					// huge data amounts are suboptimal for line plots as well
					if(data.size() > 1000) {
						score -= 20;
						// For example, 5000 rows lose 20 + 2 * 5 = 30.
						score -= (2 *(data.size() / 1000));
					}
				}
			}
		} else if(numberOfNumericalColumns > 0) {
			// can be linked with grouping!
			// probably not interesting for many data points!
			final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
			if(bestGroupingNominalColumn != null) {
				score += 30;
			}
		}
		return new PlotMatchResult(score, 0.9);
	}

}
