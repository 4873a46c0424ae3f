/*
 * Carries one heat map cell: numeric x and y values and a cell value, all NaN until set, plus
 * optional x and y names that stay null. Equality is identity, since no equals is defined.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of one cell of a heat map; unset numbers are NaN.
 */
public class HeatmapValues {

    /**
     * Test for unset numbers with Double.isNaN, since NaN == NaN is false.
     */
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double value = Double.NaN;
    private String xName;
    private String yName;

    public void setX(double x) {
        this.x = x;
    }

    public double getX() {
        return x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getY() {
        return y;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setXName(String xName) {
        this.xName = xName;
    }

    public String getXName() {
        return xName;
    }

    public void setYName(String yName) {
        this.yName = yName;
    }

    public String getYName() {
        return yName;
    }

    @Override
    public String toString() {
        // Unset names print as "null" and unset numbers as "NaN".
        return "x: " + x + ", " + "y: " + y + ", " + "value: " + value + ", " + "xName: " + xName + ", " + "yName: " + yName;
    }
}
