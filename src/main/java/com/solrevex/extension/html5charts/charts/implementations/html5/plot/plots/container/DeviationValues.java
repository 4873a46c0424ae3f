/*
 * Mutable holder pairing an average with a standard deviation; toString prints both in the form
 * "avg: ... std: ...".
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * Container class for holding an average and a standard deviation value
 *
 */
public class DeviationValues {

    /**
     * Both values start as NaN, so each getter returns NaN until its setter has been called.
     */
    private double avg = Double.NaN;
    private double std = Double.NaN;

    public double getAverage() {
        return avg;
    }

    public void setAverage(double avg) {
        this.avg = avg;
    }

    public double getStandardDeviation() {
        return std;
    }

    public void setStandardDeviation(double std) {
        this.std = std;
    }

    @Override
    public String toString() {
        return "avg: " + avg + " std: " + std;
    }
}
