/*
 * Carries the five summary numbers of one box, each starting as NaN to mark it unset. The setters
 * store each value on its own, and nothing here keeps the five numbers in order.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of the five numbers of one box; unset numbers are NaN.
 */
public class BoxplotValues {

    /**
     * NaN never equals itself, so test for an unset value with Double.isNaN, not ==.
     */
    private double min = Double.NaN;
    private double lowerQuartile = Double.NaN;
    private double median = Double.NaN;
    private double upperQuartile = Double.NaN;
    private double max = Double.NaN;

    public void setMin(double min) {
        this.min = min;
    }

    public double getMin() {
        return min;
    }

    public void setLowerQuartile(double lowerQuartile) {
        this.lowerQuartile = lowerQuartile;
    }

    public double getLowerQuartile() {
        return lowerQuartile;
    }

    public void setMedian(double median) {
        this.median = median;
    }

    public double getMedian() {
        return median;
    }

    public void setUpperQuartile(double upperQuartile) {
        this.upperQuartile = upperQuartile;
    }

    public double getUpperQuartile() {
        return upperQuartile;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMax() {
        return max;
    }

    @Override
    public String toString() {
        // With only the median set to 2.0, this gives "min: NaN, lowerQuartile: NaN, median: 2.0,
        // upperQuartile: NaN, max: NaN".
        return "min: " + min + ", " + "lowerQuartile: " + lowerQuartile + ", " + "median: " + median + ", " + "upperQuartile: " + upperQuartile + ", " + "max: " + max;
    }
}
