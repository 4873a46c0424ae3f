package com.solrevex.extension.image_processing.ioobject.image;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * A marked part of an image (a detected object or a drawn shape) with its class, description,
 * confidence and the colour and thickness its contour is drawn with. Regions sort by descending
 * confidence.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "shape")
@JsonSubTypes({@JsonSubTypes.Type(value = RectangularRegion.class, name = "rectangle"),
        @JsonSubTypes.Type(value = CircularRegion.class, name = "circle")})
public abstract class Region implements Comparable<Region>, Serializable {

    private static final long serialVersionUID = 1L;

    private int classId;
    private String description = "";
    private double confidence = 1;
    /** BGR colour, red by default. */
    private double[] color = {0, 0, 255};
    private int lineThickness = 2;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public Scalar getColor() {
        return new Scalar(color);
    }

    public void setColor(Scalar color) {
        if (color != null) {
            this.color = color.val.clone();
        }
    }

    public int getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(int lineThickness) {
        this.lineThickness = lineThickness;
    }

    /** Draws the region's outline onto the matrix. */
    public abstract void drawContour(Mat mat);

    @Override
    public int compareTo(Region other) {
        return Double.compare(other.confidence, confidence);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [classId=" + classId + ", description=" + description + ", confidence="
                + confidence + "]";
    }
}
