// Stand-in for the SolreVex Studio core: an operator that writes the object at its "input" port and passes it on at "through".
package com.solrevex.operator.io;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort throughPort = getOutputPorts().createPort("through");
	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
		getTransformer().addPassThroughRule(inputPort, throughPort);
	}

	public abstract T write(T ioobject) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		throughPort.deliver(write(inputPort.getData(savedClass)));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>(super.getParameterTypes());
	}
}
