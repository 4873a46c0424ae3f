// Stand-in for the SolreVex Studio core: a random forest: tree models whose confidences are averaged.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

public class ConfigurableRandomForestModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final List<TreeModel> models;

	public ConfigurableRandomForestModel(ExampleSet exampleSet, List<TreeModel> models) {
		super(exampleSet);
		this.models = new ArrayList<>(models);
	}

	public List<? extends Model> getModels() {
		return models;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		List<String> values = getLabel().getMapping().getValues();
		for (Example example : exampleSet) {
			double[] sums = new double[values.size()];
			for (TreeModel tree : models) {
				tree.predict(example);
				for (int i = 0; i < sums.length; i++) {
					sums[i] += example.getConfidence(values.get(i));
				}
			}
			int best = 0;
			for (int i = 0; i < sums.length; i++) {
				Attribute confidence = example.getAttributes().getConfidence(values.get(i));
				example.setValue(confidence, sums[i] / models.size());
				if (sums[i] > sums[best]) {
					best = i;
				}
			}
			example.setValue(predictedLabel, predictedLabel.getMapping().mapString(values.get(best)));
		}
		return exampleSet;
	}
}
