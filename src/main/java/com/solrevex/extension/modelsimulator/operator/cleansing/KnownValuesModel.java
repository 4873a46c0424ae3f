/*
 * Records, per nominal attribute of the training set, the values of its mapping. Applying the
 * model to new data sets each non-missing value outside that list to missing. Attributes absent
 * from the new data are skipped. The static nominalValues is shared with OneHotEncodingModel.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the values each regular nominal attribute had in training; values not known then become missing.
 */
public class KnownValuesModel extends PreprocessingModel implements JsonStorableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Attribute name to its training values, in attribute order; empty when built by the
	 * no-argument constructor, in which case applying changes nothing.
	 */
	private Map<String, List<String>> knownValues = new LinkedHashMap<>();

	protected KnownValuesModel() {
	}

	public KnownValuesModel(ExampleSet exampleSet) {
		knownValues = nominalValues(exampleSet);
	}

	/** The values of each regular nominal attribute, by its name. */
	static Map<String, List<String>> nominalValues(ExampleSet exampleSet) {
		Map<String, List<String>> values = new LinkedHashMap<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNominal()) {
				// The mapping's values are copied into a new list, so the stored list does not
				// share the mapping's own collection.
				values.put(attribute.getName(), new ArrayList<>(attribute.getMapping().getValues()));
			}
		}
		return values;
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		for (Map.Entry<String, List<String>> entry : knownValues.entrySet()) {
			// Only regular attributes are looked up, so an attribute missing from the data or not
			// regular is skipped.
			Attribute attribute = exampleSet.getAttributes().getRegular(entry.getKey());
			if (attribute == null) {
				continue;
			}
			for (Example example : exampleSet) {
				// Missing values stay as they are. For training values {red, blue}, a "green" cell
				// becomes missing while "red" is kept. The contains test scans the list for each
				// example.
				if (!Double.isNaN(example.getValue(attribute)) && !entry.getValue().contains(example.getValueAsString(attribute))) {
					example.setValue(attribute, Double.NaN);
				}
			}
		}
		return exampleSet;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		// Returns null rather than a set of target attributes.
		return null;
	}

	@Override
	public String getName() {
		return "Known Values Model";
	}

	@Override
	public String toResultString() {
		return getName() + ": " + knownValues;
	}
}
