/*
 * Applies a trained Smile soft classifier to an example set. It writes the predicted label, plus
 * one confidence per training class, into attributes that must already exist in the set. Feature
 * vectors are built in training-header order so they line up with what the classifier was trained
 * on. toString appends the classifier's own text and replaces its positional "Var n" names with
 * the training attribute names.
 */
package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.extension.operator.AbstractSmilePredictionModel;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import smile.classification.SoftClassifier;

/**
 * Trained prediction model wrapping a Smile soft classifier
 *
 */
public class ClassificationModel extends AbstractSmilePredictionModel {

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 7509466620094100520L;
	/**
	 * The classifier's class indices are treated as indices into the training label mapping, both
	 * in predict's return value and in the confidences array.
	 */
	private SoftClassifier<double[]> trainedModel;

	public ClassificationModel(ExampleSet trainingExampleSet, SoftClassifier<double[]> trainedModel) {
		super(trainingExampleSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
				ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		this.trainedModel = trainedModel;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		Attributes trainingAttributes = getTrainingHeader().getAttributes();
		Attributes attributes = exampleSet.getAttributes();
		// Throws unless the set contains at least the training attributes with compatible types.
		// Extra attributes are allowed.
		ExampleSetUtilities.checkAttributesMatching(null, trainingAttributes, attributes, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		
		NominalMapping trainingMapping = getTrainingHeader().getAttributes().getLabel().getMapping();
		int nClasses = trainingMapping.size();
		HashMap<Integer, Attribute> confidenceAttributeMap = new HashMap<>(nClasses);
		// create an collection of confidence attributes in the example set which we will fill later
		for (String value : trainingMapping.getValues()) {
			// Keys each confidence column by mapping index so that slot c of the classifier output
			// lands in the right column. For example, mapping {no:0, yes:1} gives 0 to
			// "confidence(no)" and 1 to "confidence(yes)". A column absent from the set is stored
			// as null.
			confidenceAttributeMap.put(trainingMapping.getIndex(value), exampleSet.getAttributes().get("confidence("+value+")"));
		}
		
		List<Attribute> attributeList = new ArrayList<>();
		for (Attribute trainingAttribute : trainingAttributes) {
			// Attributes are looked up by name in training order, so a superset with columns in a
			// different order still yields vectors in training order.
			attributeList.add(attributes.get(trainingAttribute.getName()));
		}
		
		for(Example example: exampleSet){
			double[] data = SmileHelper.exampleToData(example, attributeList);
			double[] confidences = new double[nClasses];
			// predict fills confidences in place and returns the winning class index.
			int prediction = trainedModel.predict(data, confidences);
			String predictionClass = trainingMapping.mapIndex(prediction);
			// The index is turned back into its string through the training mapping, then into the
			// predicted label's own mapping, because the two mappings may number values
			// differently.
			example.setValue(predictedLabel, predictedLabel.getMapping().mapString(predictionClass));
			// fill the confidence attributes
			for (int c = 0; c < nClasses; c++) {
				example.setValue(confidenceAttributeMap.get(c), confidences[c]);
			}
		}

		return exampleSet;
	}
	
    @Override
    public String toString() {
        String result = super.toString();
        result += "\n" + trainedModel.toString();
        int i = 1;
        for (Attribute attribute : this.getTrainingHeader().getAttributes()) {
            // The word boundary keeps "Var 1" from matching inside "Var 10". quoteReplacement
            // keeps any "$" or "\" in attribute names literal. For example, a second attribute
            // named "age" replaces "Var 2".
            result = result.replaceAll("Var " + i + "\\b", Matcher.quoteReplacement(attribute.getName()));
            i++;
        }
        return result;
    }

}
