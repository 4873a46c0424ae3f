/*
 * Carries the name and value of one bubble. The name stays null and the value NaN until set, and
 * toString shows them as "null" and "NaN".
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of one bubble; unset numbers are NaN.
 */
public class PackedBubbleValues {

    private String name;
    private double value = Double.NaN;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "name: " + name + ", " + "value: " + value;
    }
}
