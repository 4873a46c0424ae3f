package com.solrevex.extension.image_processing.ioobject.image;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.imageresults.ImageResult;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * An IOObject which stores an image in matrix form ({@link Mat}) together with its regions and image results.
 */
public class ImageIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

    /**
     * the image matrix.
     */
    @JsonDeserialize(converter = MatDeserializer.class)
    @JsonSerialize(converter = MatSerializer.class)
    private Mat imageMatrix;

    /**
     * The associated meta data.
     */
    private HashMap<String, Object> metaData = new HashMap<>();

    /**
     * Returned and replaced by reference with no copy, so callers share this list.
     */
    private List<ImageResult> imageResults = new ArrayList<>();

    /**
     * Like imageResults, exposed and set by reference. Its size becomes the region count in the
     * description table.
     */
    private List<Region> regions = new ArrayList<>();


    /**
     * Creates an empty image IO object.
     */
    public ImageIOObject() {
    }

    /**
     * Constructor for image IO objects.
     *
     * @param imageMatrix
     * 		the {@link Mat}
     */
    public ImageIOObject(Mat imageMatrix) {
        // Meta data is a snapshot taken here, and later changes to the matrix do not update it.
        // The no-arg constructor leaves the matrix null and the map empty, so methods reading the
        // matrix need it set first.
        this.imageMatrix = imageMatrix;
        populateMetaData();
    }


    public Mat getImageMatrix() {
        return imageMatrix;
    }

    /**
     * Returns a copy of the image matrix with all region contours and image results drawn onto it.
     */
    public Mat getImageMatrixWithResults(){
        // Draws on a copy so the stored matrix stays unchanged. Regions are drawn first, then
        // results on top.
        Mat resultMat = new Mat();
        imageMatrix.copyTo(resultMat);
        for(Region region : regions){
            region.drawContour(resultMat);
        }
        for(ImageResult result : imageResults){
            result.renderResult(resultMat);
        }
        return resultMat;
    }


    /**
     * Retrieves an object from the meta data map with its key.
     *
     * @param key
     * 		the key
     *
     * @return the object
     */
    public Object getMetaDataObject(String key) {
        return metaData.get(key);
    }

    /**
     * Sets an object to the given key.
     *
     * @param key
     * 		the key
     * @param value
     * 		the object
     */
    public void setMetaDataObject(String key, Object value) {
        metaData.put(key, value);
    }

    /**
     * Getter for the keys from the metadata map.
     *
     * @return the key {@link Set}
     */
    public Set<String> getMetaDataKeys() {
        return metaData.keySet();
    }


    /**
     * Getter for the {@link List} of regions.
     *
     * @return the regions
     */
    public List<Region> getRegions() {
        return regions;
    }

    /**
     * Setter for the regions {@link List}.
     *
     * @param regions
     * 		the new {@link List}
     */
    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    /**
     * Returns the linked {@link List} of {@link ImageResult} operator results.
     *
     * @return the image result objects
     */
    public List<ImageResult> getImageResults() {
        return imageResults;
    }

    /**
     * Set the linked {@link List} of {@link ImageResult} operators that were used or reference to.
     *
     * @param imageResults
     * 		the new image result objects
     */
    public void setImageResults(List<ImageResult> imageResults) {
        this.imageResults = imageResults;
    }

    /**
     * Sets the meta data {@link HashMap}.
     *
     * @param metaData
     * 		the new meta data
     */
    public void setMetaData(HashMap<String, Object> metaData) {
        this.metaData = metaData;
    }

    /**
     * Initializes the meta data on construction.
     */
    private void populateMetaData() {
        // Sizes are stored as boxed integers and the type as its OpenCV name, for example CV_8UC3.
        metaData.put("rows", imageMatrix.rows());
        metaData.put("columns", imageMatrix.cols());
        metaData.put("channels", imageMatrix.channels());
        metaData.put("type", CvType.typeToString(imageMatrix.type()));
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("rows=" + imageMatrix.rows());
        stringBuilder.append(", columns=" + imageMatrix.cols());
        stringBuilder.append(", channels=" + imageMatrix.channels());
        stringBuilder.append(", type=" + CvType.typeToString(imageMatrix.type()));
        // Uses the platform line separator, so the text differs between systems.
        stringBuilder.append(System.getProperty("line.separator"));
        for(Region region : regions){
            stringBuilder.append(region.toString());
            stringBuilder.append(System.getProperty("line.separator"));
        }
        return stringBuilder.toString();
    }

    /**
     * Clones an image IO Object and includes all regions.
     *
     * @return the new cloned {@link ImageIOObject}
     */
    @Override
    public ImageIOObject clone() {
        return clone(true);
    }

    /**
     * Clones an image IO Object and only includes the regions if the boolean param is true.
     *
     * @param cloneSubImages
     * 		should the regions be cloned
     *
     * @return the new cloned {@link ImageIOObject}
     */
    public ImageIOObject clone(boolean cloneSubImages) {
        // Pixel data are copied. The result and region lists are new, but their elements are
        // shared with this object.
        Mat newMat = new Mat();
        imageMatrix.copyTo(newMat);
        ImageIOObject clonedObject = new ImageIOObject(newMat);
        clonedObject.setImageResults(new ArrayList<>(imageResults));
        // Replaces the map the constructor just built, so keys added through setMetaDataObject
        // carry over. Values are shared.
        clonedObject.setMetaData(new HashMap<>(metaData));
        // With false, the clone keeps the empty region list from the field initializer.
        if (cloneSubImages) {
            clonedObject.setRegions(new ArrayList<>(regions));
        }

        return clonedObject;
    }


    /**
     * Jackson converters store the matrix as its string form plus rows, cols and type, since
     * matFromString needs all four.
     */
    public static class MatDeserializer extends StdConverter<ImageIOObjectContainer, Mat> {
        @Override
        public Mat convert(ImageIOObjectContainer value) {
            return ImageUtility.matFromString(value.getSerializedVersion(),value.rows,value.cols,value.type);
        }
    }

    public static class MatSerializer extends StdConverter<Mat, ImageIOObjectContainer> {

        @Override
        public ImageIOObjectContainer convert(Mat value) {
            return new ImageIOObjectContainer(ImageUtility.matToString(value),value.rows(),value.cols(),value.type());
        }

    }


}
