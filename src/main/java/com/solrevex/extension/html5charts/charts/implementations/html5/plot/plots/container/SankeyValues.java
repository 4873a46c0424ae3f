/*
 * Carries one flow: the names of its source and target nodes, which stay null until set, and its
 * value, which is NaN until set. Equality is identity, since no equals is defined.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of one flow between two nodes; unset numbers are NaN.
 */
public class SankeyValues {

    private String from;
    private String to;
    /**
     * Check for an unset value with Double.isNaN, since NaN == NaN is false.
     */
    private double value = Double.NaN;

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "from: " + from + ", " + "to: " + to + ", " + "value: " + value;
    }
}
