/*
 * Applies a trained Smile random forest regression to an example set and renders the model as
 * text. Prediction checks the incoming attributes against the training header, then builds one
 * double array per example in training attribute order. Each forest prediction is written into the
 * predicted label of the same set, which is returned. toString renames Smile's numbered variables
 * after the training attributes.
 */
package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import smile.regression.RandomForest;

/**
 * Prediction model wrapping a trained Smile random forest regression.
 *
 */
@Deprecated
public class RandomForestModel extends PredictionModel {

	private static final long serialVersionUID = -4268119361232478196L;

	private RandomForest trainedRF;

	public RandomForestModel(ExampleSet trainingExampleSet, RandomForest rf) {
		super(trainingExampleSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		trainedRF = rf;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel)
			throws OperatorException {
		Attributes trainingAttributes = getTrainingHeader().getAttributes();
		Attributes attributes = exampleSet.getAttributes();
		ExampleSetUtilities.checkAttributesMatching(null, trainingAttributes, attributes, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		// Resolving attributes by training name fixes the feature order the forest expects. For
		// example, with a training order of a, b and an input order of b, a, c, the array is still
		// built from a, then b.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (Attribute trainingAttribute : trainingAttributes) {
			attributeList.add(attributes.get(trainingAttribute.getName()));
		}
		for (Example example : exampleSet) {
			double[] data = SmileHelper.exampleToData(example, attributeList);
			example.setValue(predictedLabel, trainedRF.predict(data));
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		String result = super.toString() + "\n" + trainedRF.toString();
        int i = 1;
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
            // Numbering starts at 1 and follows header order, so the first training attribute
            // replaces Var 1. The trailing \b keeps Var 1 from matching inside Var 11.
            result = result.replaceAll("Var " + i + "\\b", Matcher.quoteReplacement(attribute.getName()));
            i++;
        }
        return result;
	}

}
