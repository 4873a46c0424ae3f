/*
 * Opens the video file named by file_name with OpenCV's VideoCapture and walks through its frames
 * in order. Every n-th decoded frame is wrapped as an ImageIOObject and added to a collection,
 * which is delivered on the col port. The metadata rule registered in the constructor advertises
 * that collection type before execution. getParameterTypes bounds the sample frequency to at least
 * 1, so the modulo test in doWork never divides by zero.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

/**
 * Reads out all frames of a video file and contains them into a {@link
 * com.solrevex.operator.IOObjectCollection}. One can set a
 * sample frequency to only use every n-th frame. {@link org.opencv.videoio.VideoCapture} is used to open the video and
 * read out all frames.
 */
public class ReadVideoOperator extends Operator {
	public static final String PARAMETER_FILE_NAME = "file_name";
	public static final String PARAMETER_MAX_FRAMES = "sample_frequency";

	public OutputPort colOutput = this.getOutputPorts().createPort("col");
	public ReadVideoOperator(OperatorDescription description) {
		super(description);
		// Announces a collection of images at design time so downstream ports can check types
		// before any video is read.
		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				CollectionMetaData cmd = new CollectionMetaData(new MetaData(ImageIOObject.class));
				colOutput.deliverMD(cmd);
			}
		});
	}

	@Override
	public void doWork() throws UndefinedParameterError {
		VideoCapture videoCapture = new VideoCapture(getParameterAsString(PARAMETER_FILE_NAME));
		IOObjectCollection<ImageIOObject> col = new IOObjectCollection<>();
		int i = 0;
		boolean success = true;
		while(success) {
			// With sample_frequency 3, frames 0, 3 and 6 are decoded and kept, while frames 1, 2,
			// 4 and 5 are only grabbed and skipped; the loop ends only when a read at a kept
			// position returns false.
			if (i % getParameterAsInt(PARAMETER_MAX_FRAMES) == 0) {
				Mat m = new Mat();
				success = videoCapture.read(m);
				if (success) {
					col.add(new ImageIOObject(m));
				}
			} else {
				videoCapture.grab();
			}
			i++;
		}
		// The capture is released before delivery, even when no frame could be read and the
		// collection is empty.
		videoCapture.release();

		colOutput.deliver(col);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILE_NAME, "file", false, new String[]{"mp4"}));
		types.add(new ParameterTypeInt(PARAMETER_MAX_FRAMES, "frames", 1, Integer.MAX_VALUE));

		return types;
	}

}
