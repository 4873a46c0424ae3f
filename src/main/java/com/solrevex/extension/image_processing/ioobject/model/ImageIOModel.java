package com.solrevex.extension.image_processing.ioobject.model;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * A model working on images: the input size it expects (0 when not given) and the names of the
 * classes it predicts.
 */
public abstract class ImageIOModel extends ResultObjectAdapter {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
    private HashMap<Integer, String> classMapping = new HashMap<>();

    public ImageIOModel() {
    }

    public ImageIOModel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addClassMapping(int classId, String className) {
        classMapping.put(classId, className);
    }

    /** The name of the class id, or null if it has none. */
    public String getClassName(int classId) {
        return classMapping.get(classId);
    }

    public Map<Integer, String> getClassMapping() {
        return classMapping;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (width=" + width + ", height=" + height + ", classes=" + classMapping.size() + ")";
    }
}
