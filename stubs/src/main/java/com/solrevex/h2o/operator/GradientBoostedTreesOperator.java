// Stand-in for the SolreVex Studio core: the H2O gradient boosted trees learner: rounds of small least-squares trees on the residuals (of the class probabilities' softmax for classes, one tree per class a round).
package com.solrevex.h2o.operator;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.h2o.model.GradientBoostedModel;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.tree.TreeBuilder;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

public class GradientBoostedTreesOperator extends AbstractLearner {

	public static final String PARAMETER_NUMBER_OF_TREES = "number_of_trees";
	private static final double LEARNING_RATE = 0.1;

	public GradientBoostedTreesOperator(OperatorDescription description) {
		super(description);
	}

	/** Starts from the mean (or the classes' log priors) and grows each tree on the residuals of a copy of the set. */
	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getAttributes().getLabel();
		int n = exampleSet.size();
		double[] y = new double[n];
		double[] initial = new double[label.isNominal() ? label.getMapping().size() : 1];
		for (int i = 0; i < n; i++) {
			y[i] = exampleSet.getExample(i).getValue(label);
			initial[label.isNominal() ? (int) y[i] : 0] += label.isNominal() ? 1 : y[i] / n;
		}
		for (int c = 0; label.isNominal() && c < initial.length; c++) {
			initial[c] = Math.log((initial[c] + 1) / (n + initial.length));
		}
		ExampleSet residuals = exampleSet.copy();
		Attribute residual = AttributeFactory.createAttribute("residual", Ontology.REAL);
		residuals.getExampleTable().addAttribute(residual);
		residuals.getAttributes().setLabel(residual);
		GradientBoostedModel model = new GradientBoostedModel(exampleSet, initial, LEARNING_RATE);
		double[][] scores = new double[n][];
		for (int i = 0; i < n; i++) {
			scores[i] = initial.clone();
		}
		for (int round = 1; round <= getParameterAsInt(PARAMETER_NUMBER_OF_TREES); round++) {
			double[][] probabilities = new double[n][];
			for (int i = 0; i < n; i++) {
				probabilities[i] = PredictionModel.softmax(scores[i]);
			}
			for (int c = 0; c < initial.length; c++) {
				for (int i = 0; i < n; i++) {
					double target = label.isNominal() ? (y[i] == c ? 1 : 0) - probabilities[i][c] : y[i] - scores[i][0];
					residuals.getExample(i).setValue(residual, target);
				}
				TreeModel tree = new TreeModel(residuals, new TreeBuilder(this, null, 0).grow(residuals, this));
				for (int i = 0; i < n; i++) {
					double value = tree.predict(residuals.getExample(i));
					scores[i][c] += Double.isNaN(value) ? 0 : LEARNING_RATE * value;
				}
				model.addTree(tree, "Tree " + round + (label.isNominal() ? " (" + label.getMapping().mapIndex(c) + ")" : ""));
			}
		}
		return model;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return TreeBuilder.supportsCapability(capability);
	}

	/** The number of trees and the tree parameters; the trees fit residuals, so least squares with any gain. */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_TREES, "The number of boosting rounds.", 1, Integer.MAX_VALUE,
				20, false));
		for (ParameterType type : TreeBuilder.getParameterTypes()) {
			if (type.getKey().equals(TreeBuilder.PARAMETER_CRITERION)) {
				type.setDefaultValue("least_square");
			} else if (type.getKey().equals(TreeBuilder.PARAMETER_MINIMAL_GAIN)) {
				type.setDefaultValue(0d);
			}
			types.add(type);
		}
		return types;
	}
}
