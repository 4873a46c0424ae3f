package com.solrevex.extension.image_processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;

/** The single-image operators, created from the extension list and run in a process on tiny images. */
class ImageProcessingTest {

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A 4x6 one-channel 8-bit image with the given value everywhere. */
	static ImageIOObject grey(int rows, int cols, double value) {
		return new ImageIOObject(new Mat(rows, cols, CvType.CV_8UC1, new Scalar(value)));
	}

	/** Runs one operator of the extension; process inputs feed its input ports in order, its first output is returned. */
	static IOObject run(String key, Map<String, String> parameters, IOObject... inputs) throws Exception {
		return runAll(key, parameters, 1, inputs).getElementAt(0);
	}

	static IOContainer runAll(String key, Map<String, String> parameters, int outputs, IOObject... inputs) throws Exception {
		Process process = new Process();
		Operator operator = OperatorService.createOperator("image_processing:" + key);
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		for (int i = 0; i < outputs; i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		return process.run(new IOContainer(inputs));
	}

	static Mat mat(IOObject image) {
		return ((ImageIOObject) image).getImageMatrix();
	}

	@Test
	void thresholdBinarises() throws Exception {
		Mat in = new Mat(1, 2, CvType.CV_8UC1);
		in.put(0, 0, 50, 200);
		Mat out = mat(run("apply_threshold", Map.of("threshold", "100", "max_value", "255"), new ImageIOObject(in)));
		assertEquals(0, out.get(0, 0)[0]);
		assertEquals(255, out.get(0, 1)[0]);
	}
}
