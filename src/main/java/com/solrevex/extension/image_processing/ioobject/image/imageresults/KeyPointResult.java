/*
 * Copies detected key points out of an OpenCV matrix into a plain Java array at construction, and
 * draws them back onto an image on request.
 */
package com.solrevex.extension.image_processing.ioobject.image.imageresults;

import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.Features2d;

/**
 * Key points found in an image, drawn as small circles.
 */
public class KeyPointResult implements ImageResult {

    private static final long serialVersionUID = 1L;

    private KeyPoint[] keyPoints;

    /**
     * Package-private empty form; rendering it draws no points.
     */
    KeyPointResult() {
        keyPoints = new KeyPoint[0];
    }

    public KeyPointResult(MatOfKeyPoint keyPoints) {
        this.keyPoints = keyPoints.toArray();
    }

    public KeyPoint[] getKeyPoints() {
        return keyPoints;
    }

    @Override
    public void renderResult(Mat mat) {
        // Wraps the array in a new MatOfKeyPoint for the call; the same matrix is both source and
        // output, so the points are drawn in place.
        Features2d.drawKeypoints(mat, new MatOfKeyPoint(keyPoints), mat);
    }
}
