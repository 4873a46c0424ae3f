/*
 * Describes a circle on an image by its centre and radius. It draws its outline with the colour
 * and line thickness inherited from Region, and toString appends the geometry to Region's class,
 * description and confidence text.
 */
package com.solrevex.extension.image_processing.ioobject.image;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * A circular region of an image, given by its centre and radius.
 */
public class CircularRegion extends Region {

    private static final long serialVersionUID = 1L;

    private Point center;
    private int radius;

    /**
     * Package-private default: a circle at the origin with radius 0.
     */
    CircularRegion() {
        this(new Point(), 0);
    }

    public CircularRegion(Point center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void drawContour(Mat mat) {
        Imgproc.circle(mat, center, radius, getColor(), getLineThickness());
    }

    @Override
    public String toString() {
        return super.toString() + " center=(" + center.x + ", " + center.y + "), radius=" + radius;
    }
}
