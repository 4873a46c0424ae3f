/*
 * Saves an image either to the path in file_name or, when the file port is connected, to a
 * temporary file delivered as a SimpleFileObject. The connection state of the file port picks the
 * branch in doWork. getParameterTypes ties file_name and file_type to that same state, so only the
 * parameter the branch reads is offered. In both branches draw_regions chooses between the matrix
 * with results drawn in and the plain image matrix.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.operators.util.OpenCVErrorParser;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.imgcodecs.Imgcodecs;

/**
 * Writes an {@link ImageIOObject} to the hard drive. Either supply a filename to the parameter or use the {@link
 * SimpleFileObject} for outputting the image.
 *
 * Supported file endings are defined by {@link WriteImageOperator#PARAMETER_FILE_ENDING}
 *
 * One can enable that image with regions (circle or rectangle) are saved with {@link WriteImageOperator#PARAMETER_INCLUDE_REGIONS}
 */
public class WriteImageOperator extends Operator {

	public static final String PARAMETER_FILENAME = "file_name";
	InputPort imageInput = getInputPorts().createPort("img", ImageIOObject.class);
	OutputPort imageOutput = getOutputPorts().createPort("file");
	OutputPort oriOutput = getOutputPorts().createPort("ori");

	public static final String PARAMETER_FILE_ENDING = "file_type";
	public static final String[] SUPPORTED_FILE_TYPES = {"bmp", "jpg", "png"};

	public static final String PARAMETER_INCLUDE_REGIONS = "draw_regions";
	public WriteImageOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(imageOutput, SimpleFileObject.class);
		getTransformer().addPassThroughRule(imageInput, oriOutput);
	}

	@Override
	public void doWork() throws UserError {
		ImageIOObject imageIOObject = imageInput.getData(ImageIOObject.class);
		// The original image is forwarded only when something consumes it.
		if (oriOutput.isConnected()) {
			oriOutput.deliver(imageIOObject);
		}
		if (!imageOutput.isConnected()) {
			boolean written;
			// An exception thrown by imwrite and a false return are both turned into a UserError
			// by OpenCVErrorParser, so a bad path or unsupported extension fails the operator.
			try {
				if (getParameterAsBoolean(PARAMETER_INCLUDE_REGIONS)) {
					written = Imgcodecs.imwrite(getParameterAsString(PARAMETER_FILENAME), imageIOObject.getImageMatrixWithResults());
				} else {
					written = Imgcodecs.imwrite(getParameterAsString(PARAMETER_FILENAME), imageIOObject.getImageMatrix());
				}
			} catch (Exception e) {
				throw OpenCVErrorParser.parseError(e.getMessage(), this);
			}
			if (!written) {
				throw OpenCVErrorParser.parseError("Could not write image to " + getParameterAsString(PARAMETER_FILENAME), this);
			}
		} else {
			try {
				// The suffix carries the chosen file type, so "png" gives a name ending in ".png",
				// which imwrite uses to pick the encoder; deleteOnExit removes the file when the
				// JVM exits.
				File tempFile = File.createTempFile("solrevex-", "."+getParameterAsString(PARAMETER_FILE_ENDING));
				tempFile.deleteOnExit();
				if (getParameterAsBoolean(PARAMETER_INCLUDE_REGIONS)) {
					Imgcodecs.imwrite(tempFile.getAbsolutePath(), imageIOObject.getImageMatrixWithResults());
				} else {
					Imgcodecs.imwrite(tempFile.getAbsolutePath(), imageIOObject.getImageMatrix());
				}
				imageOutput.deliver(new SimpleFileObject(tempFile));
			} catch (IOException e) {
				// I/O failures while creating the temporary file are rethrown unchecked, because
				// doWork declares only UserError.
				throw new RuntimeException(e);
			}

		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// PARAMETER_FILENAME
		ParameterTypeFile parameterTypeFile = new ParameterTypeFile(PARAMETER_FILENAME, "File to save to.", null, true, false);
		types.add(parameterTypeFile);
		// file_name depends on the file port being unconnected, matching the doWork branch that
		// writes to that path.
		parameterTypeFile.registerDependencyCondition(new PortConnectedCondition(this, () -> imageOutput, true, false));

		// Parameters for PortConnected
		ParameterTypeCategory parameterFileTypes = new ParameterTypeCategory(PARAMETER_FILE_ENDING, "Type of the generated file", SUPPORTED_FILE_TYPES, 1);
		// file_type defaults to index 1, "jpg", and is offered only when the file port is
		// connected, which is the temporary-file branch.
		parameterFileTypes.registerDependencyCondition(new PortConnectedCondition(this, () -> imageOutput, true, true));
		types.add(parameterFileTypes);

		// Defaults to true, so regions are drawn unless the user turns this off.
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_REGIONS, "If set to true, regions are also drawn.",true));


		return types;
	}

}
