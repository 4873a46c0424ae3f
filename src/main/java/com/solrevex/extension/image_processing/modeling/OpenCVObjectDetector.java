package com.solrevex.extension.image_processing.modeling;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

/**
 * Contains static functions which apply a previously loaded object detector to an image
 */
public class OpenCVObjectDetector {


    /**
     * Sets up the net, applies the object detector to the image using OpenCVImageIOModel and returns a List of
     * RectangularRegion with the detection results.
     *
     * @param image The image to which the detection will be applied
     * @param imageIOModel The model
     * @param scaleFactor Scale the pixel values
     * @param meanVal The mean value to subtract. Set it to 0 to skip normalization
     * @return the detected regions
     * @throws OperatorException if the image cannot be converted to a blob
     */
    public static ArrayList<RectangularRegion> detectObjects(ImageIOObject image, OpenCVImageIOModel imageIOModel, double scaleFactor, double meanVal) throws OperatorException {

        ArrayList<RectangularRegion> resultList = new ArrayList<RectangularRegion>();

        Net dnnNet = imageIOModel.getNet();

        Mat inputMatrix = image.getImageMatrix();
        Mat resultMatrix = inputMatrix.clone();

        int cols= resultMatrix.cols();
        int rows = resultMatrix.rows();
        Size size;
        // Only height is checked. With height 0 or less, the blob keeps the image's own size.
        if (imageIOModel.getHeight()>0) {
            size = new Size(imageIOModel.getWidth(), imageIOModel.getHeight());
        }
        else{
            size = new Size(cols, rows);
        }

        Mat blob = toBlob(inputMatrix, size, scaleFactor, meanVal);

        // get detections
        // Set input first
        List<Mat> result = new ArrayList<Mat>();
        // Asking for every unconnected output layer makes forward return all detection levels, not
        // just the last layer.
        List<String> outBlobNames = getOutputNames(imageIOModel.getNet());

        // The input must be set before forward.
        dnnNet.setInput(blob);
        dnnNet.forward(result, outBlobNames);

        // Process results, iterate over the output blobs
        for (Mat level : result) {
            // Each row is a candidate detection, the 1st 4 numbers are
            // [center_x, center_y, width, height], class probabilities start at column 5
            for (int j = 0; j < level.rows(); ++j) {
                Mat row = level.row(j);
                // Take the class probabilities
                Mat scores = row.colRange(5, level.cols());
                // scores is a single row, so maxLoc.x is the class index counted from column 5.
                // Class index 0 means column 5.
                Core.MinMaxLocResult mm = Core.minMaxLoc(scores);
                float confidence = (float) mm.maxVal;
                Point classIdPoint = mm.maxLoc;
                String className = imageIOModel.getClassName((int)classIdPoint.x);
                // convert normalized coordinates to image coordinates
                int centerX = (int) (row.get(0, 0)[0] * inputMatrix.cols());
                int centerY = (int) (row.get(0, 1)[0] * inputMatrix.rows());
                int width   = (int) (row.get(0, 2)[0] * inputMatrix.cols());
                int height  = (int) (row.get(0, 3)[0] * inputMatrix.rows());
                // Vertices
                int left    = centerX - width  / 2;
                int top     = centerY - height / 2;

                // Every row is added regardless of its confidence.
                resultList.add(new RectangularRegion(
                        (int) classIdPoint.x,
                        className,
                        confidence,
                        new Rect(left, top, width, height)));
            }
        }

        return resultList;

    }

    /**
     * Returns the output blob names that are required for the detection
     */
    private static List<String> getOutputNames(Net net)
    {
        List<String> names = new ArrayList<String>();
        List<Integer> outLayers = net.getUnconnectedOutLayers().toList();
        List<String> layersNames = net.getLayerNames();
        // layer ids are 1-based
        outLayers.forEach((item) -> names.add(layersNames.get(item-1)));
        return names;
    }

    /**
     * Converts an image to a blob that the net
     * can work with
     * @param inputMatrix The image
     * @param enforcedSize Resizes the input image to the given size, ignoring original aspect ratio or model-dependent aspect ratios.
     * @param scaleFactor Scale the pixel values
     * @param meanVal The mean value to subtract. Set it to 0 to skip normalization
     * @return the blob
     * @throws OperatorException if the conversion fails
     */
    private static Mat toBlob(Mat inputMatrix, Size enforcedSize, double scaleFactor, double meanVal) throws OperatorException
    {
        try{
            // No channel swap and no crop, so the image is stretched to enforcedSize.
            return Dnn.blobFromImage(inputMatrix, scaleFactor, enforcedSize, Scalar.all(meanVal),false, false);
        }catch (Exception e){
            // Only the message of the original exception is kept.
            throw new OperatorException("Error converting the Image to blob: "+e.getMessage());
        }
    }


}
