// Stand-in for the SolreVex Studio core: an operator that turns an example set into another (ports "example set input", "example set output", "original").
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class AbstractExampleSetProcessing extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");

	public AbstractExampleSetProcessing(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
		getTransformer().addRule(() -> {
			MetaData md = exampleSetInput.getMetaData();
			if (md instanceof ExampleSetMetaData) {
				try {
					exampleSetOutput.deliverMD(modifyMetaData(((ExampleSetMetaData) md).clone()));
				} catch (UndefinedParameterError e) {
					exampleSetOutput.deliverMD(md);
				}
			} else {
				exampleSetOutput.deliverMD(md);
			}
		});
	}

	/** The meta data of the output; by default that of the input. */
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}

	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		originalOutput.deliver(exampleSet);
		exampleSetOutput.deliver(apply(exampleSet));
	}
}
