/*
 * Mutable holder for one treemap entry: a name, a value and a second value used for colouring.
 * Both numbers start as NaN and the name as null, and toString prints all three whether they are
 * set or not.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

public class TreemapValues {
    private double value = Double.NaN;
    private double colorValue = Double.NaN;
    private String name;

    public void setValue(double value) {
        this.value = value;
    }

    public void setColorValue(double colorValue) {
        this.colorValue = colorValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public double getColorValue() {
        return colorValue;
    }

    public String getName() { return name; }

    @Override
    public String toString() {
        return "Name: " + name +
                " Value: " + value +
                " Colorvalue: " + colorValue;
    }
}
