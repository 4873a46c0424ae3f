/*
 * Grabs a single frame from a webcam and delivers it as an image on the "img" port. The capture
 * comes from VideoCaptureManager and is read and released while holding
 * VideoCaptureManager.CAMERA_LOCK, so code that synchronizes on that lock cannot use a camera at
 * the same time. An empty frame, whether from a closed camera or a failed read, becomes a user
 * error instead of an empty image.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

/**
 * Gets an Image from an opened WebCam
 */
public class ImageFromWebcamOperator extends Operator {

    private static Object LOCK = new Object();

    /**
     * Declared as a field initializer, so the port exists before the constructor body registers
     * its metadata rule.
     */
    OutputPort imgOutput = getOutputPorts().createPort("img");

    public ImageFromWebcamOperator(OperatorDescription description) {
        super(description);

        // Announces an ImageIOObject on the output at metadata time, before any frame has been
        // read.
        getTransformer().addGenerationRule(imgOutput, ImageIOObject.class);
    }

    @Override
    public void doWork() throws OperatorException {
        Mat matrix = new Mat();

        // The whole open-read-release sequence holds the shared camera lock, so a second operator
        // waits here until the first has released its capture.
        synchronized (VideoCaptureManager.CAMERA_LOCK) {
            //allows stopping while waiting for other cameras to close
            checkForStop();

            VideoCapture videoCapture = null;

            try {
                // The capture is built from this operator's webcam parameters, the same ones
                // getParameterTypes adds through VideoCaptureManager.
                videoCapture = VideoCaptureManager.getVideoCaptureFromOperator(this);

                // When the camera did not open, no read happens and the matrix stays empty, which
                // the check after the lock turns into an error.
                if(videoCapture.isOpened()) {
                    videoCapture.read(matrix);
                }
            } finally {
                //always close camera, also in case of exceptions
                if(videoCapture != null) {
                    videoCapture.release();
                }
            }
        }

        // Runs after the lock is released, so a failed read does not hold up other cameras while
        // the error is raised.
        if (matrix.empty()) {
            throw new UserError(this, "image_processing.empty_matrix", new Object[] {"The webcam did not return any valid image. Please check if the Webcam is not in use, for example by other programs or parallel execution"});
        }

        imgOutput.deliver(new ImageIOObject(matrix));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.addAll(VideoCaptureManager.getWebcamParameters(this, true));

        return types;
    }
}
