// Stand-in for the SolreVex Studio core: an operator that learns a model from a training set.
package com.solrevex.operator.learner;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractLearner extends Operator implements CapabilityProvider {

	private final InputPort exampleSetInput = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("exampleSet");
	private final OutputPort weightsOutput = getOutputPorts().createPort("weights");

	public AbstractLearner(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	public abstract Model learn(ExampleSet exampleSet) throws OperatorException;

	/** Whether the learner gives attribute weights after learning. */
	public boolean canCalculateWeights() {
		return false;
	}

	public AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException {
		throw new OperatorException("The learner " + getName() + " gives no attribute weights.");
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	/** Checks the capabilities, learns the model and delivers it, the training set and any weights. */
	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		new CapabilityCheck(this, false).checkLearnerCapabilities(this, exampleSet);
		Model model = learn(exampleSet);
		modelOutput.deliver(model);
		exampleSetOutput.deliver(exampleSet);
		if (canCalculateWeights()) {
			weightsOutput.deliver(getWeights(exampleSet));
		}
	}
}
