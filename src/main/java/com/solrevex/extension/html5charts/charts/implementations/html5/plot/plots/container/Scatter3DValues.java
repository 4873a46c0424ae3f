/*
 * Carries one point of a 3D scatter plot: x, y and z values plus a color value, each starting as
 * NaN to mark it unset. The fields are independent, so setting one leaves the others NaN.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of one point of a 3D scatter plot; unset numbers are NaN.
 */
public class Scatter3DValues {

    private double x = Double.NaN;
    private double y = Double.NaN;
    private double z = Double.NaN;
    private double colorValue = Double.NaN;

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

    public void setZ(double z) {
        this.z = z;
    }

    public double getZ() {
        return z;
    }

    public void setColorValue(double colorValue) {
        this.colorValue = colorValue;
    }

    public double getColorValue() {
        return colorValue;
    }

    @Override
    public String toString() {
        // A point with only x set to 1.0 prints as "x: 1.0, y: NaN, z: NaN, colorValue: NaN".
        return "x: " + x + ", " + "y: " + y + ", " + "z: " + z + ", " + "colorValue: " + colorValue;
    }
}
