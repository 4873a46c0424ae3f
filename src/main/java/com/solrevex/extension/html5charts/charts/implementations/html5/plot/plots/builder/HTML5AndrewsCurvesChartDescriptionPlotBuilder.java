package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * HTML5 andrews curves plot builder.
 *
 */
public class HTML5AndrewsCurvesChartDescriptionPlotBuilder extends HTML5ParallelCoordinatesChartDescriptionPlotBuilder {

    /**
     * Both axes are linear because t and the curve values are continuous numbers.
     */
    @Override
    public RegularAxisType getXAxisType() {
        return RegularAxisType.LINEAR_AUTO;
    }

    @Override
    public RegularAxisType getYAxisType() {
        return RegularAxisType.LINEAR_AUTO;
    }

    @Override
    public void writeXAxisModifications(JsonGenerator accumulator) {
        //do nothing
    }

    @Override
    protected void writeInnerDataArray(JsonGenerator accumulator, List<Double> yValues, ChartProgressMonitor progressMonitor) throws ChartGenerationException, IOException {
        //get the y-values and convert them to double array as needed for processing
        double[] xi = ArrayUtils.toPrimitive(yValues.toArray(new Double[0]));

        int i = 0;
        int stepSize = 1;//could configure this to decrease number of calls to chartprogress monitor or decrease resolution
        // The curve is sampled over one full period, from -π to π.
        final double tMax = Math.PI;
        final double tMin = -tMax;
        // The step is 2π / 100 ≈ 0.0628, giving 101 points.
        final double resolution = (tMax - tMin) / 100;

        //101 sample points from tMin up to and including tMax
        double t = tMin;
        // t is built up by repeated addition, so the last sample can differ slightly from π
        // through rounding.
        for (int tCount = 0; tCount < 101; tCount++, t += resolution) {
            accumulator.writeStartArray();

            //write x and y
            HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, t);
            HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, calculateY(t, xi));

            accumulator.writeEndArray();

            //check the progress monitor
            checkProgressMonitor(progressMonitor, i++, stepSize, rowCounter * values.size());//only increment when all rows have been written
        }
    }

    @Override
    protected void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        accumulator.writeStartObject();
        accumulator.writeFieldName("headerFormat");
        // The header shows the point's x value (t) to four decimals.
        accumulator.writeString("<span style=\"font-size: 10px\">{point.key:.4f}</span><br/>");
        accumulator.writeEndObject();
    }

    /**
     * This method calculates y for given t. The higher the dimension, the more terms are included in the result
     *
     * @param t  Given t.
     * @param xi Vector from which the result is calculated.
     * @return The result of applying the Andrews formula.
     */
    private static double calculateY(double t, double... xi) {
        //no terms -> not defined
        if (xi.length == 0) {
            return Double.NaN;
        }

        //start with first term
        double result = xi[0] / Math.sqrt(2);

        //iterate over all the other xi terms, beginning at index 1
        for (int i = 1; i < xi.length; i++) {
            // Terms come in sine/cosine pairs sharing a frequency, ceil(i / 2). Indices 1 and 2
            // use 1, and indices 3 and 4 use 2. For xi = {2, 1, 3} at t = 0 the result is 2/√2 +
            // 1·sin 0 + 3·cos 0 ≈ 4.414.
            int multiplier = (int) Math.round(Math.ceil((double) i / 2));

            //even-numbered terms
            if (i % 2 == 0) {
                result += xi[i] * Math.cos(t * multiplier);
            } else {
                result += xi[i] * Math.sin(t * multiplier);
            }
        }

        return result;
    }
}
