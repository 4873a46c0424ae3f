package com.solrevex.extension.image_processing.ioobject.image;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The stored form of an image matrix: its data as written by
 * {@code ImageUtility.matToString} together with the rows, columns and type needed to read it back.
 */
public class ImageIOObjectContainer {

    @JsonProperty("serializedVersion")
    private final String serializedVersion;
    @JsonProperty("rows")
    final int rows;
    @JsonProperty("cols")
    final int cols;
    @JsonProperty("type")
    final int type;

    @JsonCreator
    public ImageIOObjectContainer(@JsonProperty("serializedVersion") String serializedVersion, @JsonProperty("rows") int rows,
            @JsonProperty("cols") int cols, @JsonProperty("type") int type) {
        this.serializedVersion = serializedVersion;
        this.rows = rows;
        this.cols = cols;
        this.type = type;
    }

    public String getSerializedVersion() {
        return serializedVersion;
    }
}
