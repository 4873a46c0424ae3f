/*
 * Learns, from data already scored by a model, the lowest and highest confidence each predicted
 * class reached, and later rescales new scores with them. The constructor fills both maps in one
 * pass per class, so they hold the same keys in the same order. apply then works row by row: it
 * stretches each class's confidence to [0, 1], normalizes the row to sum to 1 and writes the
 * prediction. It changes the given set in place and returns it.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.versioned.JsonStorableModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rescales the confidences of scored data: each class's confidence is stretched from the range it had on the scored
 * training data to [0, 1], the row's confidences are then made to sum to 1 and the prediction is the most confident
 * class.
 */
public class RescaleConfidences extends AbstractModel implements JsonStorableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by class value; a class gets an entry only if at least one of its training confidences
	 * is not missing.
	 */
	private Map<String, Double> minimums = new LinkedHashMap<>();

	private Map<String, Double> maximums = new LinkedHashMap<>();

	protected RescaleConfidences() {
	}

	public RescaleConfidences(ExampleSet scored) {
		Attribute prediction = scored.getAttributes().getPredictedLabel();
		for (String value : prediction.getMapping().getValues()) {
			for (Example example : scored) {
				double confidence = example.getConfidence(value);
				if (!Double.isNaN(confidence)) {
					minimums.merge(value, confidence, Math::min);
					maximums.merge(value, confidence, Math::max);
				}
			}
		}
	}

	@Override
	public ExampleSet apply(ExampleSet scored) throws OperatorException {
		Attributes attributes = scored.getAttributes();
		Attribute prediction = attributes.getPredictedLabel();
		for (Example example : scored) {
			double sum = 0;
			Map<String, Double> rescaled = new LinkedHashMap<>();
			for (Map.Entry<String, Double> minimum : minimums.entrySet()) {
				double range = maximums.get(minimum.getKey()) - minimum.getValue();
				double confidence = example.getConfidence(minimum.getKey());
				// Example: minimum 0.2, maximum 0.6 and confidence 0.5 give 0.3 / 0.4 = 0.75,
				// while a confidence of 0.7 is clipped to 1. A class whose training confidences
				// were all equal keeps its raw value.
				double value = range > 0 ? Math.min(1, Math.max(0, (confidence - minimum.getValue()) / range)) : confidence;
				rescaled.put(minimum.getKey(), value);
				sum += value;
			}
			String best = null;
			for (Map.Entry<String, Double> confidence : rescaled.entrySet()) {
				// If no rescaled value is above 0, every class gets an equal share, for example
				// 0.25 each for four classes; otherwise values 0.75 and 0.75 become 0.5 each.
				double value = sum > 0 ? confidence.getValue() / sum : 1.0 / rescaled.size();
				example.setValue(attributes.getConfidence(confidence.getKey()), value);
				if (best == null || value > rescaled.get(best) / (sum > 0 ? sum : rescaled.size())) {
					best = confidence.getKey();
				}
			}
			if (best != null) {
				example.setValue(prediction, prediction.getMapping().mapString(best));
			}
		}
		return scored;
	}

	@Override
	public String getName() {
		return "Rescaled Confidences";
	}
}
