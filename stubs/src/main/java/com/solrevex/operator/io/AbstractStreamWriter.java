// Stand-in for the SolreVex Studio core: a writer that writes the example set at its "input" port into the file its file parameter names, and passes the set on at "through".
package com.solrevex.operator.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

public abstract class AbstractStreamWriter extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input", ExampleSet.class);
	private final OutputPort throughPort = getOutputPorts().createPort("through");

	public AbstractStreamWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(inputPort, throughPort);
	}

	protected abstract void writeStream(ExampleSet exampleSet, OutputStream outputStream) throws OperatorException;

	protected abstract String getFileParameterName();

	protected abstract String[] getFileExtensions();

	/** The file parameter that getFileParameterName names, for files with the writer's extensions. */
	protected ParameterType makeFileParameterType() {
		return new ParameterTypeFile(getFileParameterName(), "The file to write to.", false, getFileExtensions());
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = inputPort.getData(ExampleSet.class);
		File file = getParameterAsFile(getFileParameterName(), true);
		try (OutputStream out = new FileOutputStream(file)) {
			writeStream(exampleSet, out);
		} catch (IOException e) {
			throw new OperatorException("Cannot write " + file + ": " + e.getMessage(), e);
		}
		throughPort.deliver(exampleSet);
	}
}
