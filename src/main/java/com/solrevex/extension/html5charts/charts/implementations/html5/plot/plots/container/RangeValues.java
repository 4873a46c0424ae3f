/*
 * Mutable holder for one range point: an x position, lower and upper bounds, and a reference value
 * the range is given relative to; toString prints all four.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * Container class for holding the x value, the lower and upper bound and the reference value of a range
 *
 */
public class RangeValues {

    private double lowerBound = Double.NaN;
    private double upperBound = Double.NaN;
    /**
     * Only the reference defaults to 0 instead of NaN, so an unset reference reads as 0 while
     * unset bounds and x read as NaN.
     */
    private double relativeTo = 0;
    private double x = Double.NaN;

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(double upperBound) { this.upperBound = upperBound; }

    public void setRelativeTo(double relativeTo) { this.relativeTo = relativeTo; }

    public void setX(double x) {
        this.x = x;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public double getRelativeTo() {
        return relativeTo;
    }

    public double getX() {
        return x;
    }

    @Override
    public String toString() {
        return "X: " + x +
                " Lower Bound: " + lowerBound +
                " Upper Bound: " + upperBound +
                " Relative to: " + relativeTo;
    }
}
