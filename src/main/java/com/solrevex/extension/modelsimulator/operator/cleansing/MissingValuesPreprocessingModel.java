/*
 * Learns replacement values for missing cells from a training set and fills them in on new data.
 * The constructor makes one pass over the examples per attribute, collecting a sum, a count and
 * per-value counts together. Nominal attributes keep their most frequent value and numerical ones
 * their average. applyOnData then writes these into the missing cells of attributes found by name.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces missing values of regular attributes: numerical ones by their training average, nominal ones by their
 * most frequent training value.
 */
public class MissingValuesPreprocessingModel extends PreprocessingModel implements JsonStorableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Average per numerical attribute name, only for attributes with at least one non-missing
	 * training value.
	 */
	private Map<String, Double> averages = new LinkedHashMap<>();

	/**
	 * Most frequent value per nominal attribute name, only for attributes with at least one
	 * non-missing training value.
	 */
	private Map<String, String> modes = new LinkedHashMap<>();

	protected MissingValuesPreprocessingModel() {
	}

	public MissingValuesPreprocessingModel(ExampleSet exampleSet) {
		for (Attribute attribute : exampleSet.getAttributes()) {
			double sum = 0;
			int count = 0;
			Map<String, Integer> counts = new HashMap<>();
			for (Example example : exampleSet) {
				// The raw double is summed for every attribute type; only the matching branch
				// below uses the sum or the counts.
				double value = example.getValue(attribute);
				if (!Double.isNaN(value)) {
					sum += value;
					count++;
					counts.merge(example.getValueAsString(attribute), 1, Integer::sum);
				}
			}
			if (attribute.isNominal() && !counts.isEmpty()) {
				// Picks the value with the highest count. On a tie the winner depends on the
				// HashMap's iteration order.
				modes.put(attribute.getName(), counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey());
			} else if (attribute.isNumerical() && count > 0) {
				// For values 2, 4 and one missing, count is 2 and the average is 3.
				averages.put(attribute.getName(), sum / count);
			}
		}
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		for (Attribute attribute : exampleSet.getAttributes()) {
			String mode = modes.get(attribute.getName());
			Double average = averages.get(attribute.getName());
			// Attributes without a learned value, including those unknown in training, are left
			// untouched.
			if (mode == null && average == null) {
				continue;
			}
			for (Example example : exampleSet) {
				if (Double.isNaN(example.getValue(attribute))) {
					// A nominal attribute gets the index of its mode in the current attribute's
					// mapping; a numerical one gets the average directly.
					example.setValue(attribute, mode != null ? attribute.getMapping().mapString(mode) : average);
				}
			}
		}
		return exampleSet;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return null;
	}

	@Override
	public String getName() {
		return "Missing Values Model";
	}

	@Override
	public String toResultString() {
		return getName() + ": averages " + averages + ", most frequent values " + modes;
	}
}
