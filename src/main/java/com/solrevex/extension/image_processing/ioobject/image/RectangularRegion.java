/*
 * Holds an OpenCV Rect as the region's shape and draws it as a rectangle outline in the Region
 * colour and thickness. The four-argument constructor also fills in the class id, description and
 * confidence of a detection.
 */
package com.solrevex.extension.image_processing.ioobject.image;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * A rectangular region of an image.
 */
public class RectangularRegion extends Region {

    private static final long serialVersionUID = 1L;

    private Rect rect;

    RectangularRegion() {
        this(new Rect());
    }

    public RectangularRegion(Rect rect) {
        this.rect = rect;
    }

    /**
     * The class name becomes the region's description, and the float confidence is widened into
     * Region's double field.
     */
    public RectangularRegion(int classId, String className, float confidence, Rect rect) {
        this(rect);
        setClassId(classId);
        setDescription(className);
        setConfidence(confidence);
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public void drawContour(Mat mat) {
        Imgproc.rectangle(mat, rect, getColor(), getLineThickness());
    }

    @Override
    public String toString() {
        return super.toString() + " x=" + rect.x + ", y=" + rect.y + ", width=" + rect.width + ", height=" + rect.height;
    }
}
