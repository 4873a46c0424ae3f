/*
 * Applies a trained Smile LASSO regression to an example set and renders the model as text.
 * Prediction matches the incoming attributes against the training header and collects them in
 * training order. It then turns each example into a double array and writes the regression output
 * to the predicted label. toString replaces the numbered variables in Smile's output with the
 * training attribute names.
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

import smile.regression.LASSO;

/**
 * Prediction model wrapping a trained Smile LASSO regression.
 *
 */
@Deprecated
public class LassoRegressionModel extends PredictionModel {

	private static final long serialVersionUID = -426811936132478196L;

	private LASSO trainedLasso;

	public LassoRegressionModel(ExampleSet trainingExampleSet, LASSO lasso) {
		super(trainingExampleSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		trainedLasso = lasso;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel)
			throws OperatorException {
		Attributes trainingAttributes = getTrainingHeader().getAttributes();
		Attributes attributes = exampleSet.getAttributes();
		ExampleSetUtilities.checkAttributesMatching(null, trainingAttributes, attributes, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		// Looking each attribute up by name, in the training header's order, keeps every array
		// position on the column the LASSO was fitted on, even when the input has extra attributes
		// or a different order.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (Attribute trainingAttribute : trainingAttributes) {
			attributeList.add(attributes.get(trainingAttribute.getName()));
		}
		for (Example example : exampleSet) {
			double[] data = SmileHelper.exampleToData(example, attributeList);
			example.setValue(predictedLabel, trainedLasso.predict(data));
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		String result = super.toString() + "\n" + trainedLasso.toString();
        int i = 1;
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
            // The word boundary stops Var 1 from also rewriting Var 10 or Var 12, and
            // quoteReplacement keeps a $ or backslash in an attribute name literal.
            result = result.replaceAll("Var " + i + "\\b", Matcher.quoteReplacement(attribute.getName()));
            i++;
        }
        return result;
	}

}
