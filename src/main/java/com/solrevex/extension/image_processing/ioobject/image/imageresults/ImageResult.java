package com.solrevex.extension.image_processing.ioobject.image.imageresults;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.opencv.core.Mat;

/**
 * A result of an operator (e.g. detected key points) that is drawn onto a copy of an image on
 * demand.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "result")
@JsonSubTypes({@JsonSubTypes.Type(value = KeyPointResult.class, name = "keypoints")})
public interface ImageResult extends Serializable {

    /** Draws the result onto the matrix. */
    void renderResult(Mat mat);
}
