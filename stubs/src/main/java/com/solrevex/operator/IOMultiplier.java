// Stand-in for the SolreVex Studio core: hands a copy of its input to each of its outputs.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPortExtender;

public class IOMultiplier extends Operator {

	private final InputPort input = getInputPorts().createPort("input");
	private final OutputPortExtender outputExtender = new OutputPortExtender("output", getOutputPorts());

	public IOMultiplier(OperatorDescription description) {
		super(description);
		outputExtender.start();
	}

	@Override
	public void doWork() throws OperatorException {
		IOObject data = input.getData(IOObject.class);
		for (com.solrevex.operator.ports.OutputPort port : outputExtender.getManagedPorts()) {
			port.deliver(data instanceof com.solrevex.example.ExampleSet
					? (IOObject) ((com.solrevex.example.ExampleSet) data).clone() : data);
		}
	}
}
