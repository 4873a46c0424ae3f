/*
 * Replaces each example's predicted label with a crisp choice between the two classes of a
 * Threshold. The one class is chosen when its confidence is above the threshold value, and the
 * zero class otherwise. The model is built from a Threshold rather than from training data. apply
 * overwrites the predicted label in place and requires a prediction whose mapping can map both
 * class names.
 */
package com.solrevex.extension.operator.models.tresholds;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeTypeException;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.postprocessing.Threshold;
import com.solrevex.repository.versioned.JsonStorableModel;

import java.util.Iterator;

/**
 * Allows the application of predetermined thresholds.
 */
public class ThresholdModel extends AbstractModel implements JsonStorableModel {

	private static final long serialVersionUID = 4062357591319342675L;

	private Threshold threshold;

	protected ThresholdModel() {
	}

	protected ThresholdModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	public ThresholdModel(Threshold threshold) {
		// The cast selects the ExampleSet overload of the superclass constructor for the null
		// argument.
		super((ExampleSet) null);
		this.threshold = threshold;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Attribute predictedLabel = exampleSet.getAttributes().getPredictedLabel();
		if (predictedLabel == null) {
			throw new OperatorException("ExampleSet has no prediction");
		}

		int zeroIndex = 0;
		int oneIndex = 0;
		try {
			// Both class names are turned into indices of the predicted label's nominal mapping; a
			// mapping error is reported as an incompatible label.
			zeroIndex = predictedLabel.getMapping().mapString(threshold.getZeroClass());
			oneIndex = predictedLabel.getMapping().mapString(threshold.getOneClass());
		} catch (AttributeTypeException e) {
			throw new OperatorException("Predicted label is incompatible.");
		}
		Iterator<Example> reader = exampleSet.iterator();
		while (reader.hasNext()) {
			Example example = reader.next();

			double oneClassConfidence = example.getConfidence(threshold.getOneClass());

			// The comparison is strict. With threshold 0.5, a confidence of 0.7 gives oneIndex,
			// while exactly 0.5, or NaN, gives zeroIndex.
			double crispPrediction = oneClassConfidence > threshold.getThreshold() ? oneIndex : zeroIndex;

			// The predicted label stores the mapping index as a double, which replaces the earlier
			// prediction.
			example.setValue(predictedLabel, crispPrediction);

		}

		return exampleSet;
	}

	@Override
	public String toString() {
		return "Postprocessing model for threshold application.\n" + threshold.toString();
	}

}
