package com.solrevex.extension.html5charts.charts.implementations.html5.plot;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.MatchingResult;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;

import java.util.Collections;
import java.util.List;

/**
 * The special abstract superclass for HTML5 plot providers.
 *
 */
public abstract class HTML5PlotProvider
    implements PlotProvider {

    /**
     * A threshold for handling data with only up to 100 rows.
     */
    protected static final int MAX_ROWS_100 = 100;
    /**
     * A threshold for handling data with only up to 500 rows.
     */
    protected static final int MAX_ROWS_500 = 500;
    /**
     * A threshold for handling data with only up to 1K rows.
     */
    protected static final int MAX_ROWS_1k  = 1_000;
    /**
     * A threshold for handling data with only up to 2K rows.
     */
    protected static final int MAX_ROWS_2k  = 2_000;
    /**
     * A threshold for handling data with only up to 5K rows.
     */
    protected static final int MAX_ROWS_5k  = 5_000;
    /**
     * A threshold for handling data with only up to 10K rows.
     */
    protected static final int MAX_ROWS_10k = 10_000;
    /**
     * A threshold for handling data with only up to 50K rows.
     */
    protected static final int MAX_ROWS_50k = 50_000;
    /**
     * A threshold for handling data with only up to 100K rows.
     */
    protected static final int MAX_ROWS_100k = 100_000;
    /**
     * A threshold for handling data with only up to 500K rows.
     */
    protected static final int MAX_ROWS_500k = 500_000;
    /**
     * A threshold for handling data with only up to 1M rows.
     */
    protected static final int MAX_ROWS_1Million = 1_000_000;

    /**
     * No restriction for the number of allowed rows.
     */
    protected static final int MAX_ROWS_UNLIMITED = Integer.MAX_VALUE;

    /**
     * A simple implementation of the plot match result interface. This default implementation will simply store the
     * returned matching and usage factors. To ensure that the stored values are valid, they are guarded by throwing
     * exceptions when invalid values are provided.
     */
    protected static class PlotMatchResult
            implements MatchingResult {

        /**
         * Once constructed, score always lies in [0, 100] and factor in [0, 1].
         */
        private int    score;
        private double factor;

        /**
         * Creates a new matching result. If the provided initial {@code score} is less than 0 or greater than 100, it
         * will be clipped to a value in the interval {@code [0, 100]}. If the provided initial {@code factor} is less
         * than 0 or greater than 1, an exception will be thrown.
         *
         * @param score
         *         the initial matching score
         * @param factor
         *         the initial usage factor
         */
        public PlotMatchResult(final int score,
                               final double factor) {
            // Out-of-range scores are clamped rather than rejected. For example, -5 becomes 0 and
            // 130 becomes 100.
            int clampedScore = score;
            if (clampedScore < 0) {
                clampedScore = 0;
            } else if (clampedScore > 100) {
                clampedScore = 100;
            }

            // Unlike the score, an out-of-range usage factor is an error and throws.
            if (factor < 0 || factor > 1) {
                throw new IllegalArgumentException("factor must be between [0.0, 1.0]!");
            }

            this.score = clampedScore;
            this.factor = factor;
        }

        @Override
        public int getMatchingScore() {
            return this.score;
        }

        @Override
        public double getUsageFactor() {
            return this.factor;
        }
    }

    /**
     * The return type is narrowed to PlotMatchResult, so every subclass has to build its result
     * through the clamping constructor above.
     */
    @Override
    public abstract PlotMatchResult getMatchingFactorForData(final ChartData data);

    /**
     * Each provider implementation must return the corresponding chart description plot builder which should be used by
     * the given plot provider implementation.
     *
     * @return the chart description plot builder
     */
    public abstract HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder();

    /**
     * By default one draw configuration is used: the meta configuration itself, unchanged, in an
     * immutable one-element list. A subclass that splits it into several must also override
     * getDrawConfigCount so that both agree.
     */
    @Override
    public List<ChartConfiguration> convertToDrawConfigurations(final ChartConfiguration metaConfig,
                                                                final ChartData data)
            throws ChartConfigurationException {
        return Collections.singletonList(metaConfig);
    }

    /**
     * The fixed 1 matches the single-element list from convertToDrawConfigurations; metaConfig is
     * not inspected.
     */
    public int getDrawConfigCount(final ChartConfiguration metaConfig) {
        return 1;
    }
}
