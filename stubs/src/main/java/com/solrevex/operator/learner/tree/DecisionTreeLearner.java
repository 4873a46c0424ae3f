// Stand-in for the SolreVex Studio core: grows one decision tree on all the examples, every node trying every attribute.
package com.solrevex.operator.learner.tree;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.RandomGenerator;

public class DecisionTreeLearner extends AbstractLearner {

	public DecisionTreeLearner(OperatorDescription description) {
		super(description);
	}

	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		TreeBuilder builder = new TreeBuilder(this, RandomGenerator.getRandomGenerator(this), exampleSet.getAttributes().size());
		return new TreeModel(exampleSet, builder.grow(exampleSet, this));
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.NUMERICAL_LABEL && TreeBuilder.supportsCapability(capability);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(TreeBuilder.getParameterTypes());
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
}
