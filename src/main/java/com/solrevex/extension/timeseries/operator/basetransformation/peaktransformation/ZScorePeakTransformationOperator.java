/*
 * Builds a Z-score peak transformation for the base peak operator. Lag, threshold, influence and
 * robust-measures come from parameters, or, with heuristics on, lag and threshold are derived from
 * the input series while influence and robust-measures stay at 0 and false. The constructor adds
 * an input precondition that flags, during metadata checks, a lag not smaller than the example
 * count. createPeakTransformation repeats this check on the actual series and throws a UserError.
 * The four parameter types are inserted before add_peaked_series and tied to use_heuristics.
 */
package com.solrevex.extension.timeseries.operator.basetransformation.peaktransformation;

import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.AbstractPeakTransformation.PeakExtractionMethod;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.SeriesPeakTransformation;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.ZScoreTransformation;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Operator which detects peaks in a time series by means of Z-Scores. The actual algorithm is
 * implemented inside {@link ZScoreTransformation}.
 */
public class ZScorePeakTransformationOperator extends AbstractPeakTransformationOperator {

    /**
     * Parameter keys, read in createPeakTransformation only when heuristics are off, and in the
     * precondition for the lag.
     */
    public static final String PARAMETER_LAG = "lag";
    public static final String PARAMETER_THRESHOLD = "threshold";
    public static final String PARAMETER_INFLUENCE = "influence";
    public static final String PARAMETER_ROBUST_MEASURES = "robust_measures";

    public ZScorePeakTransformationOperator(OperatorDescription description)
            throws WrongConfiguredHelperException {
        super(description);

        // The precondition compares the lag parameter with the example count from the input
        // metadata, so a bad setting is reported before execution. For example, lag 10 with 10
        // examples is flagged because the lag must be strictly smaller.
        exampleSetTimeSeriesHelper.getExampleSetInputPort()
                                  .addPrecondition(new ExampleSetPrecondition(exampleSetTimeSeriesHelper.getExampleSetInputPort()) {
                                      @Override
                                      public void makeAdditionalChecks(ExampleSetMetaData emd) {
                                          try {
                                              int lag = getParameterAsInt(PARAMETER_LAG);
                                              if (lag >= emd.getNumberOfExamples().getNumber()) {
                                                  createError(ProcessSetupError.Severity.ERROR,
                                                              "time_series_extension.parameters.parameter_larger_series",
                                                              new Object[]{PARAMETER_LAG});
                                              }
                                          } catch (UndefinedParameterError e) {
                                              // The qualified this reaches the operator's logger
                                              // from inside the anonymous precondition, and the
                                              // logger is checked for null before use.
                                              if (ZScorePeakTransformationOperator.this.getLogger() != null) {
                                                  ZScorePeakTransformationOperator.this.getLogger().warning(e.getMessage());
                                              }
                                          }
                                      }
                                  });
    }

    @Override
    protected SeriesPeakTransformation<Serializable> createPeakTransformation(boolean addPeakedSeries,
                                                                              int numberOfPeaks,
                                                                              boolean useHeuristics,
                                                                              boolean skipInvalidValues,
                                                                              PeakExtractionMethod peakExtractionMethod,
                                                                              IRealValuesSeries<Serializable> inputSeries)
            throws UserError {
        // The heuristic path never assigns influence or robustMeasures, so these initial values 0
        // and false are what it passes on. The threshold starts at 0 because per-series
        // contributions are summed into it.
        int lag;
        double threshold = 0.d;
        double influence = 0.d;
        boolean robustMeasures = false;

        if (useHeuristics) {
            int n = inputSeries.getLength();
            // Lag is the rounded square root of the length. For example, n 100 gives 10, and n 2
            // gives round(1.414) = 1.
            lag = (int) Math.round(Math.sqrt(n));

            for (SeriesValues<Double> seriesValues : inputSeries.getSeriesValuesList()) {
                // Statistics are computed per series from the unboxed values.
                DescriptiveStatistics stat = new DescriptiveStatistics(
                        seriesValues.getValues().stream().mapToDouble(d -> d).toArray());
                double mean = stat.getMean();
                double std = stat.getStandardDeviation();
                double diffPercentilMean;
                // The same percentile choice as the highest-peak heuristic: the 90th percentile
                // above the mean for maxima, the 10th below it for minima, otherwise half the
                // 10th-to-90th range.
                if (peakExtractionMethod == PeakExtractionMethod.ONLY_MAXIMA) {
                    diffPercentilMean = stat.getPercentile(90) - mean;
                } else if (peakExtractionMethod == PeakExtractionMethod.ONLY_MINIMA) {
                    diffPercentilMean = mean - stat.getPercentile(10);
                } else {
                    diffPercentilMean = (stat.getPercentile(90) - stat.getPercentile(10)) / 2;
                }

                // Each series adds its spread divided by twice its standard deviation; a spread of
                // 3 with std 1 adds 1.5. A constant series adds 0, which avoids division by zero.
                threshold += Math.abs(std) > 0.d ? diffPercentilMean / (2 * std) : 0;
            }
            // The sum is averaged over the series, then raised to at least 1. For example, an
            // average of 0.6 becomes 1.0, while 1.5 stays 1.5.
            threshold /= inputSeries.getNumberOfSeries();
            threshold = Math.max(1.d, threshold);
        } else {
            // Manual path: all four values come directly from the parameters and their declared
            // ranges.
            lag = getParameterAsInt(PARAMETER_LAG);
            threshold = getParameterAsDouble(PARAMETER_THRESHOLD);
            influence = getParameterAsDouble(PARAMETER_INFLUENCE);
            robustMeasures = getParameterAsBoolean(PARAMETER_ROBUST_MEASURES);
        }

        // This check runs after both branches, so a heuristic lag is validated too. For example, a
        // series of length 1 gets lag round(1) = 1, which is not smaller than 1 and raises the
        // error, while length 2 gets lag 1 and passes.
        if (lag >= inputSeries.getLength()) {
            throw new UserError(this,
                                "time_series_extension.parameter.timeseries_length_larger_than_parameter",
                                new Object[]{"Parameter lag", "larger than or equal to", lag, inputSeries.getLength()});
        }
        // Arguments follow the createZScore order: lag, then threshold, influence and
        // robustMeasures.
        return ZScoreTransformation.createZScore(addPeakedSeries,
                                                 numberOfPeaks,
                                                 skipInvalidValues,
                                                 peakExtractionMethod,
                                                 lag,
                                                 threshold,
                                                 influence,
                                                 robustMeasures);
    }

    /**
     * Each type is tied to use_heuristics by a BooleanParameterCondition, matching
     * createPeakTransformation, which reads all four only when heuristics are off.
     */
    @Override
    protected List<ParameterType> parameterTypesBeforeAddPeakedSeries() {
        List<ParameterType> types = new ArrayList<>();

        // Lag starts at 1, default 10.
        ParameterType type = new ParameterTypeInt(PARAMETER_LAG,
                "This parameter defines amount of lag that is used when calculating the Z-Scores values.",
                1, Integer.MAX_VALUE,
                10, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false, false));
        types.add(type);

        // Non-negative threshold, default 2.
        type = new ParameterTypeDouble(PARAMETER_THRESHOLD,
                "This parameter defines the threshold of the Z-Score for declaring a point a peak.",
                0.d, Double.MAX_VALUE,
                2.d, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false, false));
        types.add(type);

        // Influence is limited to 0 through 1, default 0.
        type = new ParameterTypeDouble(PARAMETER_INFLUENCE,
                "This parameter defines amount influence previous peaks have on the scoring.",
                0.d, 1.d,
                0.d, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false, false));
        types.add(type);

        // Robust measures default to false.
        type = new ParameterTypeBoolean(PARAMETER_ROBUST_MEASURES,
                "This parameter defines if robust measurements should be used for calculating the Z-Scores.",
                false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false, false));
        types.add(type);

        return types;
    }

    /**
     * No extra parameters follow add_peaked_series; a fresh empty list lets the base class addAll
     * it without effect.
     */
    @Override
    protected List<ParameterType> parameterTypesAfterAddPeakedSeries() {
        return new ArrayList<>();
    }

}
