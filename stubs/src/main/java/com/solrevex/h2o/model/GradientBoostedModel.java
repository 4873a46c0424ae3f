// Stand-in for the SolreVex Studio core: the H2O gradient boosted trees model: regression trees whose leaf values, times the learning rate, add up to a score per class (its softmax the confidences) or to the predicted number.
package com.solrevex.h2o.model;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.tree.TreeModel;

public class GradientBoostedModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final double[] initialScores;
	private final double learningRate;
	private final List<TreeModel> trees = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	/** A model of no trees yet: one initial score per class, or one for a numerical label. */
	public GradientBoostedModel(ExampleSet trainingExampleSet, double[] initialScores, double learningRate) {
		super(trainingExampleSet);
		this.initialScores = initialScores;
		this.learningRate = learningRate;
	}

	/** Adds the next tree; trees follow the scores in turn (round by round, one per class). */
	public void addTree(TreeModel tree, String name) {
		trees.add(tree);
		names.add(name);
	}

	/** The trees, one list entry per tree. */
	public List<? extends Model> getModels() {
		return trees;
	}

	/** The names of the trees, in the order of getModels. */
	public List<String> getModelNames() {
		return names;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		for (Example example : exampleSet) {
			double[] scores = initialScores.clone();
			for (int t = 0; t < trees.size(); t++) {
				double value = trees.get(t).predict(example);
				scores[t % scores.length] += Double.isNaN(value) ? 0 : learningRate * value;
			}
			example.setValue(predictedLabel, getLabel().isNominal() ? setConfidences(example, scores) : scores[0]);
		}
		return exampleSet;
	}
}
