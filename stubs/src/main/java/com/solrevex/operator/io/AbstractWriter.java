// Stand-in for the SolreVex Studio core: an operator that writes the object at its "input" port and passes it on at "through".
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort outputPort = getOutputPorts().createPort("through");
	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
		getTransformer().addPassThroughRule(inputPort, outputPort);
	}

	/** Writes the object and returns what is passed on. */
	public abstract T write(T ioobject) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(write(inputPort.getData(savedClass)));
	}
}
