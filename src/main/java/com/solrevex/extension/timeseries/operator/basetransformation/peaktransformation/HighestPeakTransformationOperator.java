/*
 * Builds the highest-peak transformation for the base peak operator, taking its sloppy-values and
 * minimum-change settings either from two operator parameters or from statistics of the input
 * series. The inherited createBaseTransformation reads the shared peak parameters and passes them
 * to createPeakTransformation. That method either reads the two parameters or derives both values
 * heuristically, then hands everything to HighestPeakTransformation. The two parameter types are
 * inserted before the add_peaked_series parameter.
 */
package com.solrevex.extension.timeseries.operator.basetransformation.peaktransformation;

import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.AbstractPeakTransformation.PeakExtractionMethod;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.HighestPeakTransformation;
import com.solrevex.timeseriesanalysis.basetransformation.peaktransformation.SeriesPeakTransformation;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * This class implements a operator to extract the highest peaks from a time series.
 * The actual algorithm used is implemented inside
 * {@link HighestPeakTransformation}. This operator connects
 * the algorithm with the GUI input.
 */
public class HighestPeakTransformationOperator extends AbstractPeakTransformationOperator {

    /**
     * Parameter keys, read in createPeakTransformation only when heuristics are off.
     */
    public static final String PARAMETER_SLOPPY_VALUES = "sloppy_values";
    public static final String PARAMETER_MINIMUM_CHANGE = "minimum_change";


    public HighestPeakTransformationOperator(OperatorDescription description)
            throws WrongConfiguredHelperException {
        super(description);
    }

    @Override
    protected SeriesPeakTransformation<Serializable> createPeakTransformation(boolean addPeakedSeries,
                                                                              int numberOfPeaks,
                                                                              boolean useHeuristics,
                                                                              boolean skipInvalidValues,
                                                                              PeakExtractionMethod peakExtractionMethod,
                                                                              IRealValuesSeries<Serializable> inputSeries)
            throws UserError {
        // The value starts at zero because the heuristic branch adds one contribution per series
        // and averages the sum afterwards.
        double minimumChange = 0.d;
        int sloppyValues;

        if (useHeuristics) {
            int n = inputSeries.getLength();
            // Dividing by 2.0 avoids integer division. For example, length 50 gives sqrt(25) = 5,
            // and length 3 gives sqrt(1.5) ≈ 1.22, which rounds to 1.
            sloppyValues = (int) Math.round(Math.sqrt(n / 2.0));

            for (SeriesValues<Double> seriesValues : inputSeries.getSeriesValuesList()) {
                // Statistics are computed separately for each series, with the boxed Double values
                // unboxed into a primitive array.
                DescriptiveStatistics stat = new DescriptiveStatistics(
                        seriesValues.getValues().stream().mapToDouble(d -> d).toArray());
                double mean = stat.getMean();
                double std = stat.getStandardDeviation();
                double diffPercentilMean;
                // ONLY_MAXIMA measures the spread of the 90th percentile above the mean, and
                // ONLY_MINIMA measures the 10th percentile below it. Any other method uses half of
                // the 10th-to-90th percentile range.
                if (peakExtractionMethod == PeakExtractionMethod.ONLY_MAXIMA) {
                    diffPercentilMean = stat.getPercentile(90) - mean;
                } else if (peakExtractionMethod == PeakExtractionMethod.ONLY_MINIMA) {
                    diffPercentilMean = mean - stat.getPercentile(10);
                } else {
                    diffPercentilMean = (stat.getPercentile(90) - stat.getPercentile(10)) / 2;
                }

                // The contribution is the spread divided by a tenth of the standard deviation
                // times the length; for spread 2, std 1 and n 100 this is 2 / 10 = 0.2. A constant
                // series (std 0) adds 0 instead of dividing by zero.
                minimumChange += Math.abs(std) > 0.d ? diffPercentilMean / (std * 0.1d * n) : 0;
                // The cap applies to the running sum after each series, not to each contribution.
                // For example, contributions 0.4 and 0.3 give min(0.5, 0.7) = 0.5, which the next
                // line divides by 2 to get 0.25.
                minimumChange = Math.min(0.5d, minimumChange);
            }
            minimumChange /= inputSeries.getNumberOfSeries();
        } else {
            // Manual path: both values come directly from the parameters, whose declared ranges
            // start at 0.
            sloppyValues = getParameterAsInt(PARAMETER_SLOPPY_VALUES);
            minimumChange = getParameterAsDouble(PARAMETER_MINIMUM_CHANGE);
        }
        // Arguments follow the HighestPeakTransformation constructor order, with sloppyValues
        // before minimumChange.
        return new HighestPeakTransformation<>(addPeakedSeries,
                                               numberOfPeaks,
                                               skipInvalidValues,
                                               peakExtractionMethod,
                                               sloppyValues,
                                               minimumChange);
    }

    /**
     * Both types are tied to use_heuristics by a BooleanParameterCondition, matching
     * createPeakTransformation, which reads them only when heuristics are off.
     */
    @Override
    protected List<ParameterType> parameterTypesBeforeAddPeakedSeries() {
        List<ParameterType> types = new ArrayList<>();

        // Integer from 0 upward, default 1.
        ParameterType type = new ParameterTypeInt(PARAMETER_SLOPPY_VALUES,
                "Defines the sloppyness of the algorithm, i.e. how many wrong values are possible" + " until a peak area ends.",
                0, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false,
                                                                       false));
        types.add(type);

        // Non-negative double, default 0.2.
        type = new ParameterTypeDouble(PARAMETER_MINIMUM_CHANGE,
                "Defines the minimum change (decrease for a maximum, increase for minimum)"
                        + " between last value and next value to count the next value as a peak value.",
                0.d, Double.MAX_VALUE, 0.2d, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this,
                                                                       PARAMETER_USE_HEURISTICS,
                                                                       false,
                                                                       false));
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
