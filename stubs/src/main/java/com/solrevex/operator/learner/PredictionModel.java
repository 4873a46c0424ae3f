// Stand-in for the SolreVex Studio core: a model that adds a prediction (and, for classes, confidences) to an example set.
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public abstract class PredictionModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	protected PredictionModel(ExampleSet trainingExampleSet, ExampleSetUtilities.SetsCompareOption sizeCompareOperator,
			ExampleSetUtilities.TypesCompareOption typeCompareOperator) {
		super(trainingExampleSet);
	}

	protected PredictionModel() {
		super();
	}

	/** Fails if a regular attribute of the training set is missing in the example set. */
	protected void checkCompatibility(ExampleSet exampleSet) throws OperatorException {
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
			if (exampleSet.getAttributes().get(attribute.getName()) == null) {
				throw new com.solrevex.operator.UserError(null, 111, attribute.getName());
			}
		}
	}

	/** Writes the predictions (and confidences) into the given attributes of the example set. */
	protected PredictionModel(ExampleSet trainingExampleSet) {
		super(trainingExampleSet);
	}

	public abstract ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException;

	public Attribute getLabel() {
		return getTrainingHeader().getAttributes().getLabel();
	}

	/** Adds prediction(label) (role prediction) and, for a nominal label, confidence(value) per class, then predicts. */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Attribute label = getLabel();
		Attribute predictedLabel = AttributeFactory.createAttribute("prediction(" + label.getName() + ")",
				label.getValueType());
		if (label.isNominal()) {
			predictedLabel.setMapping((NominalMapping) label.getMapping().clone());
		}
		exampleSet.getExampleTable().addAttribute(predictedLabel);
		exampleSet.getAttributes().setPredictedLabel(predictedLabel);
		if (label.isNominal()) {
			for (String value : label.getMapping().getValues()) {
				Attribute confidence = AttributeFactory.createAttribute("confidence(" + value + ")", Ontology.REAL);
				exampleSet.getExampleTable().addAttribute(confidence);
				exampleSet.getAttributes().setSpecialAttribute(confidence, "confidence_" + value);
			}
		}
		return performPrediction(exampleSet, predictedLabel);
	}

	/** The softmax of class scores: the probabilities they stand for. */
	public static double[] softmax(double[] scores) {
		double max = Double.NEGATIVE_INFINITY;
		for (double score : scores) {
			max = Math.max(max, score);
		}
		double[] probabilities = new double[scores.length];
		double sum = 0;
		for (int c = 0; c < scores.length; c++) {
			probabilities[c] = Math.exp(scores[c] - max);
			sum += probabilities[c];
		}
		for (int c = 0; c < scores.length; c++) {
			probabilities[c] /= sum;
		}
		return probabilities;
	}

	/** Sets the example's confidences to the softmax of the class scores and returns the likeliest class's index. */
	protected int setConfidences(Example example, double[] scores) {
		double[] probabilities = softmax(scores);
		int best = 0;
		for (int c = 0; c < probabilities.length; c++) {
			Attribute confidence = example.getAttributes().getConfidence(getLabel().getMapping().mapIndex(c));
			if (confidence != null) {
				example.setValue(confidence, probabilities[c]);
			}
			best = probabilities[c] > probabilities[best] ? c : best;
		}
		return best;
	}
}
