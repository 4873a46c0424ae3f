/*
 * Turns each nominal attribute seen in training into one integer column per training value, then
 * drops the original attribute. The list of values comes from KnownValuesModel.nominalValues.
 * applyOnData builds each column from the current example set, adds it as a new attribute, and
 * removes the source attribute once all its columns exist.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.filter.AttributeCopy;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces each regular nominal attribute by one 0/1 column per value it had in training ("name = value").
 */
public class OneHotEncodingModel extends PreprocessingModel implements JsonStorableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Attribute name to its training values; the order of the values sets the order of the new
	 * columns.
	 */
	private Map<String, List<String>> values = new LinkedHashMap<>();

	protected OneHotEncodingModel() {
	}

	public OneHotEncodingModel(ExampleSet exampleSet) {
		values = KnownValuesModel.nominalValues(exampleSet);
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		ExampleSet result = exampleSet;
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			// Looked up in the current result, which has been replaced by every column added so
			// far.
			Attribute attribute = result.getAttributes().getRegular(entry.getKey());
			if (attribute == null) {
				continue;
			}
			for (String value : entry.getValue()) {
				List<Double> column = new ArrayList<>();
				for (Example example : result) {
					// A missing source value stays missing; otherwise the cell is 1 on a match and
					// 0 otherwise. For training values {red, blue}, a "green" row gets 0 in both
					// columns.
					column.add(Double.isNaN(example.getValue(attribute)) ? Double.NaN
							: value.equals(example.getValueAsString(attribute)) ? 1 : 0);
				}
				// addColumn returns the example set with the new attribute, so result is
				// reassigned before the next value is read.
				result = AttributeCopy.addColumn(result,
						AttributeFactory.createAttribute(entry.getKey() + " = " + value, Ontology.INTEGER), column);
			}
			// The source is removed only after all its columns are built, because each column is
			// computed from it.
			result.getAttributes().remove(result.getAttributes().getRegular(entry.getKey()));
		}
		return result;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return null;
	}

	@Override
	public String getName() {
		return "One-Hot Encoding Model";
	}

	@Override
	public String toResultString() {
		return getName() + ": " + values;
	}
}
