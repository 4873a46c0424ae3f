package com.solrevex.extension.concurrency.operator.learner.tree;

import java.util.List;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.tree.TreeBuilder;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.parameter.ParameterType;

/**
 * Learns a decision tree (a {@link TreeModel}) by recursive splits under the chosen criterion: least_square for a
 * numerical label, the others for a nominal one. Its weights are each attribute's summed gain over its splits.
 */
public class ParallelDecisionTreeLearner extends AbstractLearner {

	private TreeBuilder builder;

	public ParallelDecisionTreeLearner(OperatorDescription description) {
		super(description);
	}

	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		builder = new TreeBuilder(this, null, 0);
		return new TreeModel(exampleSet, builder.grow(exampleSet, this));
	}

	@Override
	public boolean canCalculateWeights() {
		return true;
	}

	@Override
	public AttributeWeights getWeights(ExampleSet exampleSet) {
		return builder.getWeights(exampleSet);
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return TreeBuilder.supportsCapability(capability);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(TreeBuilder.getParameterTypes());
		return types;
	}
}
