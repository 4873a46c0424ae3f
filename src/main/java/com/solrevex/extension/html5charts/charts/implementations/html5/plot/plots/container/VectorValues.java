/*
 * Carries one vector: its x and y values, a length and a direction, each NaN until set. The fields
 * are set independently, and equality is identity, since no equals is defined.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

/**
 * The values of one vector; unset numbers are NaN.
 */
public class VectorValues {

    private double x = Double.NaN;
    private double y = Double.NaN;
    private double length = Double.NaN;
    private double direction = Double.NaN;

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

    public void setLength(double length) {
        this.length = length;
    }

    public double getLength() {
        return length;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public double getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        // With x 0.0, y 1.0 and nothing else set, this prints "x: 0.0, y: 1.0, length: NaN,
        // direction: NaN".
        return "x: " + x + ", " + "y: " + y + ", " + "length: " + length + ", " + "direction: " + direction;
    }
}
