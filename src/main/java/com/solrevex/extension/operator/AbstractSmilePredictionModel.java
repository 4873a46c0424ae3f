package com.solrevex.extension.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.operator.learner.PredictionModel;

/**
 * Base of the prediction models that wrap a trained Smile model. Subclasses predict in
 * performPrediction and add the Smile model's text to this class's toString.
 */
public abstract class AbstractSmilePredictionModel extends PredictionModel {

	private static final long serialVersionUID = 4211460513364532371L;

	protected AbstractSmilePredictionModel(ExampleSet trainingExampleSet, ExampleSetUtilities.SetsCompareOption setsCompareOption,
			ExampleSetUtilities.TypesCompareOption typesCompareOption) {
		super(trainingExampleSet, setsCompareOption, typesCompareOption);
	}

	/** The model's kind and the attributes it was trained on. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getName()).append(" (Smile) trained on");
		getTrainingHeader().getAttributes().forEach(attribute -> text.append(' ').append(attribute.getName()));
		return text.toString();
	}
}
