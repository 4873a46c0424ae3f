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
 * Prediction for all classification Learners
 */
public class ClassificationModel extends AbstractSmilePredictionModel {

	
	private static final long serialVersionUID = 7509466620094100520L;

	/** The wrapped model we abstract from. */
	private SoftClassifier<double[]> trainedModel;

	/**
	 * Creates a smile based model that returns the values for the label attribute of
	 * the example set for which predictions must be made.
	 *
	 * @param trainingExampleSet
	 *            The training example set.
	 * @param trainedModel
	 *            The smile model to abstract from.
	 */
	public ClassificationModel(ExampleSet trainingExampleSet, SoftClassifier<double[]> trainedModel) {
		super(trainingExampleSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET, ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		this.trainedModel = trainedModel;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		//test if trainings attributes are part of the given ExampleSet
		Attributes trainingAttributes = getTrainingHeader().getAttributes();
		Attributes attributes = exampleSet.getAttributes();
		// Throws if any training attribute is missing or has an incompatible type. Extra
		// attributes are allowed.
		ExampleSetUtilities.checkAttributesMatching(null, trainingAttributes, attributes,
				ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
				ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);

		NominalMapping trainingMapping = getTrainingHeader().getAttributes().getLabel().getMapping();
		int nClasses = trainingMapping.size();
		
		// Keyed by the class index in the training label mapping, so confidences[c] below lands in
		// the confidence attribute of the class with index c. The attribute is looked up by the
		// name "confidence(value)" for each training class value.
		HashMap<Integer, Attribute> confidenceAttributeMap = new HashMap<Integer, Attribute>(nClasses);
		for(String value : trainingMapping.getValues()){
			confidenceAttributeMap.put(trainingMapping.getIndex(value),exampleSet.getAttributes().get("confidence("+value+")") );
		}
		
		// Feature values go in training-header order, the column order the model was trained on.
		// The example set may hold extra or reordered attributes, since ALLOW_SUPERSET permits a
		// superset.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for(Attribute trainingAttribute : trainingAttributes){
			attributeList.add(attributes.get(trainingAttribute.getName()));
		}
		
		for (Example example : exampleSet) {
			// first convert the values to a data array
			double[] data = SmileHelper.exampleToData(example, attributeList);

			// prepare predictionResult
			double[] confidences = new double[nClasses];  

			// run the prediction
			int prediction = trainedModel.predict(data, confidences);
			// The model returns an index into the training label mapping. The value goes back
			// through its string because the predicted label's mapping may give the same class a
			// different index.
			String predictionClass = trainingMapping.mapIndex(prediction);

			// set predictedLabel and confidences
			example.setValue(predictedLabel, predictedLabel.getMapping().mapString(predictionClass));
			for (int c = 0; c < nClasses; c++) {
				example.setValue(confidenceAttributeMap.get(c),confidences[c]);
			}
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		// The model text names features "Var 1", "Var 2" and so on, numbered from 1 in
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
