// Stand-in for the SolreVex Studio core: a random forest learner: trees grown on bootstrap samples, each node trying a random subset of the attributes.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

public class RandomForestLearner extends AbstractLearner {

	public static final String PARAMETER_NUMBER_OF_TREES = "number_of_trees";

	public RandomForestLearner(OperatorDescription description) {
		super(description);
	}

	/** Grows each tree on a bootstrap sample; each node tries log2(number of attributes) + 1 random attributes. */
	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		RandomGenerator random = RandomGenerator.getRandomGenerator(this);
		int attributesPerNode = (int) (Math.log(exampleSet.getAttributes().size()) / Math.log(2)) + 1;
		List<TreeModel> trees = new ArrayList<>();
		for (int t = 0; t < getParameterAsInt(PARAMETER_NUMBER_OF_TREES); t++) {
			int[] sample = new int[exampleSet.size()];
			for (int i = 0; i < sample.length; i++) {
				sample[i] = random.nextInt(sample.length);
			}
			TreeBuilder builder = new TreeBuilder(this, random, attributesPerNode);
			trees.add(new TreeModel(exampleSet, builder.grow(new MappedExampleSet(exampleSet, sample), this)));
		}
		return new ConfigurableRandomForestModel(exampleSet, trees);
	}

	/** The forest averages class confidences, so its label is nominal. */
	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.NUMERICAL_LABEL && TreeBuilder.supportsCapability(capability);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_TREES, "The number of trees.", 1, Integer.MAX_VALUE, 100,
				false));
		types.addAll(TreeBuilder.getParameterTypes());
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
}
