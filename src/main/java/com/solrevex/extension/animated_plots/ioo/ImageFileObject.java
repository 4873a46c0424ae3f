/*
 * Wraps a byte buffer as a buffered file object and keeps the file extension it was created with.
 */
package com.solrevex.extension.animated_plots.ioo;

import com.solrevex.operator.nio.file.BufferedFileObject;

public class ImageFileObject extends BufferedFileObject {
	private String type;

    public ImageFileObject(byte[] buffer, String fileextension) {
        super(buffer);
        this.type = fileextension;
    }

    public String getFiletype() {
        return type;
    }

}
