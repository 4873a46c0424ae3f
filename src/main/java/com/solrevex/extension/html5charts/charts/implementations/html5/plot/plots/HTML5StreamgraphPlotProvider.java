/*
 * Streamgraph provider that rates how well data suits a streamgraph and declares single-group
 * aggregation, leaving other behavior to the series base class. Scoring splits on the row limit of
 * an empty streamgraph configuration. Above the limit only a grouping bonus applies; below it a
 * base score is adjusted by column count, category column type and row count.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

/**
 * Plot provider for a streamgraph.
 */
public class HTML5StreamgraphPlotProvider extends HTML5AbstractSeriesPlotProvider {

    public static final String TYPE = "streamgraph";

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int score = 0;

        int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

        // Above the limit the score is 25 if there is a numerical column and a nominal grouping
        // column, else 0.
        if (data.size() > getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            if (numberOfNumericalColumns > 0) {
                String nomColorColName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
                if (nomColorColName != null) {
                    score += 25;
                }
            }
        } else {
            if (numberOfNumericalColumns > 0) {
                score += 50;

                // Integer division: 9 numerical columns cost 4*(9/4)=8.
                if (numberOfNumericalColumns > 4) {
                    score -= 4 * (numberOfNumericalColumns / 4);
                }

                // needs X axis -> check if it is higher
                String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
                // A category column adds 30, plus 10 if nominal or 20 if date-time; a numerical
                // category gets only the 30.
                if (colName != null) {
                    score += 30;
                    if (data.getColumn(colName).isNominal()) {
                        score += 10; // nominal higher than number
                    } else if (data.getColumn(colName).isDateTime()) {
                        score += 20; // date-time
                    }
                }

                // For example, 10 rows cost 20+(40-10)=50 and 3500 rows cost 20+2*3=26; 15 to 1000
                // rows cost nothing.
                if (data.size() < 15) {
                    score -= 20;
                    score -= 40 - data.size(); // less values -> lower score
                } else if (data.size() > 1000) {
                    score -= 20;
                    score -= 2 * (data.size() / 1000);
                }
            }
        }
        // not very obvious as streamgraph, make sure it is very low
        return new HTML5PlotProvider.PlotMatchResult(score, 0.05);
    }

    @Override
    public AggregationSupport getAggregationSupport() {
        return AggregationSupport.SINGLE_GROUP;
    }
}
