package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.operator.AbstractSmilePredictionModel;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import smile.regression.Regression;

/**
 * Prediction for all regression Learners
 */
public class RegressionModel extends AbstractSmilePredictionModel {

	
	private static final long serialVersionUID = -4268119361555478196L;
	/** The wrapped model we abstract from. */
	private Regression<double[]> trainedModel;

	/**
	 * Creates a smile based model that returns the values for the label attribute of
	 * the example set for which predictions must be made.
	 *
	 * @param trainingExampleSet
	 *            The training example set.
	 * @param trainedModel
	 *            The smile model to abstract from.
	 */
	public RegressionModel(ExampleSet trainingExampleSet, Regression<double[]> trainedModel) {
		super(trainingExampleSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		this.trainedModel = trainedModel;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		//test if trainings attributes are part of the given ExampleSet
		Attributes trainingAttributes = getTrainingHeader().getAttributes();
		Attributes attributes = exampleSet.getAttributes();
		ExampleSetUtilities.checkAttributesMatching(null, trainingAttributes, attributes,
				ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
				ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);


		// Built in training-header order so each array position matches the column the model was
		// trained on.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for(Attribute trainingAttribute : trainingAttributes){
			attributeList.add(attributes.get(trainingAttribute.getName()));
		}

		for (Example example : exampleSet) {
			// first convert the values to a data array
			double[] data = SmileHelper.exampleToData(example, attributeList);

			// run the prediction
			double prediction = trainedModel.predict(data);

			// set predictedLabel
			example.setValue(predictedLabel, prediction);

		}
		return exampleSet;
	}

	@Override
	public String toString() {
		// The model text names features "Var 1", "Var 2" and so on, counted from 1 in
		// training-header order. Each is replaced with the matching attribute name.
		String result = super.toString() + "\n" + trainedModel.toString();
		int i = 1;
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
			result = result.replaceAll("Var " + i + "\\b", Matcher.quoteReplacement(attribute.getName()));
			i++;
		}
		return result;
	}
}
