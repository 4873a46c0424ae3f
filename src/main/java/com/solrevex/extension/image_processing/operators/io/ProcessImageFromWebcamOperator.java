/*
 * Runs the inner subprocess once for every webcam frame, in a loop that only ends by an exception:
 * a stop request, an empty frame or a failure inside the subprocess. Each frame is wrapped as an
 * ImageIOObject, delivered to the inner "image" source, and the subprocess is executed. When
 * show_video is on, the image that reaches the inner "image" sink is shown in a Swing window. The
 * capture is released and the window disposed in a finally block on every exit path.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

/**
 * Runs the inner subprocess on every frame read from a webcam until the process is stopped.
 */
public class ProcessImageFromWebcamOperator extends SimpleOperatorChain {

    /**
     * Parameter keys. The device id, resolution and fps keys are declared here, while the
     * remaining webcam settings come from VideoCaptureManager.
     */
    public static final String PARAMETER_DEVICE_ID = "device_id";
    public static final String PARAMETER_RESOLUTION_WIDTH = "resolution_x";
    public static final String PARAMETER_RESOLUTION_HEIGHT = "resolution_y";
    public static final String PARAMETER_FPS = "fps";
    public static final String PARAMETER_SHOW_VIDEO = "show_video";

    /**
     * Inner source that hands each captured frame to the subprocess.
     */
    private final OutputPort innerImageSource = getSubprocess(0).getInnerSources().createPort("image");

    /**
     * Inner sink read back after each run. It is only used when show_video is on.
     */
    private final InputPort innerImageSink = getSubprocess(0).getInnerSinks().createPort("image", ImageIOObject.class);


    public ProcessImageFromWebcamOperator(OperatorDescription description) {
        super(description);

        getTransformer().addGenerationRule(innerImageSource, ImageIOObject.class);
    }

    @Override
    public void doWork() throws OperatorException {
        // The capture is opened once and reused for every frame of the loop.
        VideoCapture videoCapture = VideoCaptureManager.getVideoCaptureFromOperator(this);

        JFrame jframe = null;
        JLabel vidpanel = null;

        if(getParameterAsBoolean(PARAMETER_SHOW_VIDEO)) {
            jframe = new JFrame("Video");
            vidpanel = new JLabel();
            jframe.setContentPane(vidpanel);
            // The window is 1% larger than the configured resolution. For example, 800×600 gives
            // (int) 808.0 by (int) 606.0, that is 808×606.
            jframe.setSize((int)(1.01 * getParameterAsInt(PARAMETER_RESOLUTION_WIDTH)), (int)(1.01 * getParameterAsInt(PARAMETER_RESOLUTION_HEIGHT)));
            jframe.setVisible(true);
        }

        try {
        // Every iteration allocates a fresh Mat, so each delivered ImageIOObject keeps its own
        // frame.
        while(true) {
            Mat m = new Mat();

            videoCapture.read(m);

            if (m.empty()) {
                throw new UserError(this, "image_processing.empty_matrix", new Object[] {"The webcam did not return any valid image. Please check if the Webcam is not in use, for example by other programs or parallel execution"});
            }

            ImageIOObject imageIOObject = new ImageIOObject(m);

            innerImageSource.deliver(imageIOObject);

            // Executes the inner subprocess on the frame that was just delivered.
            super.doWork();

            if(getParameterAsBoolean(PARAMETER_SHOW_VIDEO)) {
                // The subprocess must deliver an ImageIOObject to the inner sink when the video is
                // shown, because its matrix with results is what gets displayed.
                ImageIOObject result = innerImageSink.getData(ImageIOObject.class);

                ImageIcon image = new ImageIcon(ImageUtility.MatToImage(result.getImageMatrixWithResults()));

                vidpanel.setIcon(image);
                vidpanel.repaint();
            }

            // Stop is checked once per frame, after the subprocess and the display update. On a
            // stop request the capture is released and the window disposed here, then the
            // exception is rethrown. The finally block below then runs as well.
            try {
                checkForStop();
            } catch (ProcessStoppedException pc) {
                videoCapture.release();
                if(getParameterAsBoolean(PARAMETER_SHOW_VIDEO)) {
                    jframe.dispose();
                }
                throw pc;
            }
        }
        } finally {
            // Covers every exit, including UserError on an empty frame and exceptions thrown by
            // the subprocess.
            videoCapture.release();
            if (jframe != null) {
                jframe.dispose();
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Device id ranges from 0 to Integer.MAX_VALUE and defaults to 0.
        types.add(new ParameterTypeInt(PARAMETER_DEVICE_ID, PARAMETER_DEVICE_ID, 0, Integer.MAX_VALUE, 0));

        types.addAll(VideoCaptureManager.getWebcamParameters(this, true));

        // Defaults of 800×600 also set the preview window size in doWork.
        types.add(new ParameterTypeInt(PARAMETER_RESOLUTION_WIDTH, "width", 0, Integer.MAX_VALUE, 800));
        types.add(new ParameterTypeInt(PARAMETER_RESOLUTION_HEIGHT, "height", 0, Integer.MAX_VALUE, 600));
        types.add(new ParameterTypeInt(PARAMETER_FPS, "fps", 0, Integer.MAX_VALUE, 10));
        types.add(new ParameterTypeBoolean(PARAMETER_SHOW_VIDEO, PARAMETER_SHOW_VIDEO, true));


        return types;
    }



}
