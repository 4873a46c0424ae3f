// Stand-in for the SolreVex Studio core: an operator chain with one subprocess; its inputs "in n" go on to the inner sources, the inner sinks to its outputs "out n".
package com.solrevex.operator;

import com.solrevex.operator.ports.PortPairExtender;

public class SimpleOperatorChain extends OperatorChain {

	private final PortPairExtender inputExtender;
	private final PortPairExtender outputExtender;

	public SimpleOperatorChain(OperatorDescription description) {
		this(description, "Nested Chain");
	}

	public SimpleOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
		inputExtender = new PortPairExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());
		outputExtender = new PortPairExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());
		inputExtender.start();
		outputExtender.start();
	}

	public PortPairExtender getInputExtender() {
		return inputExtender;
	}

	public PortPairExtender getOutputExtender() {
		return outputExtender;
	}

	@Override
	public void doWork() throws OperatorException {
		inputExtender.passDataThrough();
		super.doWork();
		outputExtender.passDataThrough();
	}
}
