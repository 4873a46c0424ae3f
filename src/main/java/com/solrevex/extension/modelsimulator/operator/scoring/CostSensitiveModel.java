/*
 * Wraps a classification model and, after it scores data, replaces each predicted label with the
 * class whose expected cost is lowest. The expected cost of predicting a class sums, over all
 * actual classes, confidence × cost(predicted, actual). For confidences yes 0.3 and no 0.7, with
 * cost(yes, no) = 1, cost(no, yes) = 5 and zero on the diagonal, predicting yes costs 0.7 and
 * predicting no costs 1.5, so yes is chosen.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.versioned.JsonStorableIOObject;

/**
 * A classification model with a cost matrix: it predicts, from the confidences of the model it wraps, the class of the
 * least expected cost.
 */
public class CostSensitiveModel extends AbstractModel implements JsonStorableIOObject {

	private static final long serialVersionUID = 1L;

	private final Model model;
	private final CostMatrix costMatrix;

	public CostSensitiveModel(Model model, CostMatrix costMatrix) {
		this.model = model;
		this.costMatrix = costMatrix;
	}

	public CostMatrix getCostMatrix() {
		return costMatrix;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// The inner model must produce a predicted label and the confidence attributes read below.
		ExampleSet scored = model.apply(exampleSet);
		Attribute prediction = scored.getAttributes().getPredictedLabel();
		for (Example example : scored) {
			String best = null;
			double bestCost = Double.POSITIVE_INFINITY;
			for (String predicted : costMatrix.getClasses()) {
				double cost = 0;
				for (String actual : costMatrix.getClasses()) {
					double confidence = example.getConfidence(actual);
					// A missing confidence adds nothing instead of turning the sum into NaN.
					cost += Double.isNaN(confidence) ? 0 : confidence * costMatrix.getCost(predicted, actual);
				}
				// The strict comparison keeps the earlier class in the matrix order when two costs
				// are equal.
				if (cost < bestCost) {
					bestCost = cost;
					best = predicted;
				}
			}
			// best stays null when the cost matrix lists no classes, and the prediction is then
			// left unchanged.
			if (best != null) {
				// The class name is mapped to its index in the predicted label's mapping and
				// overwrites the inner model's prediction.
				example.setValue(prediction, prediction.getMapping().mapString(best));
			}
		}
		return scored;
	}
}
