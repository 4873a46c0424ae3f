package com.solrevex.extension.pythonscripting.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

/**
 * Prepares the data a Python model is applied to and merges the script's results back into it.
 */
public final class ModelUtils {

	private ModelUtils() {}

	/**
	 * A view of the data with the regular attributes of the training header only, in the header's order.
	 */
	public static ExampleSet createFeatureSet(ExampleSet data, ExampleSet header) {
		ExampleSet featureSet = data.clone();
		Attributes attributes = featureSet.getAttributes();
		List<Attribute> features = new ArrayList<>();
		for (Attribute attribute : header.getAttributes()) {
			Attribute feature = attributes.get(attribute.getName());
			if (feature != null) {
				features.add(feature);
			}
		}
		attributes.clearSpecial();
		attributes.clearRegular();
		features.forEach(attributes::addRegular);
		return featureSet;
	}

	/**
	 * Adds the predictions to the data: for a model with a label, the first column of the predicted set as
	 * prediction(label), and each column of the confidences (named by a class value) as confidence(value); for a model
	 * without a label, each column of the predicted set as an attribute of its name.
	 */
	public static ExampleSet mergePrediction(ExampleSet data, ExampleSet header, ExampleSet predicted,
			ExampleSet confidences) {
		if (predicted.size() != data.size()) {
			throw new IllegalArgumentException("The script predicted " + predicted.size() + " rows for " + data.size() + " examples.");
		}
		Attribute label = header.getAttributes().getLabel();
		Iterator<Attribute> columns = predicted.getAttributes().allAttributes();
		if (label == null) {
			while (columns.hasNext()) {
				Attribute column = columns.next();
				Attribute target = addAttribute(data, column.getName(), column.getValueType(), null);
				copyValues(predicted, column, data, target);
			}
			return data;
		}
		Attribute prediction = addAttribute(data, "prediction(" + label.getName() + ")", label.getValueType(),
				Attributes.PREDICTION_NAME);
		if (label.isNominal()) {
			prediction.setMapping((NominalMapping) label.getMapping().clone());
		}
		copyValues(predicted, columns.next(), data, prediction);
		if (confidences != null) {
			for (Iterator<Attribute> i = confidences.getAttributes().allAttributes(); i.hasNext();) {
				Attribute column = i.next();
				Attribute confidence = addAttribute(data, "confidence(" + column.getName() + ")", Ontology.REAL,
						Attributes.CONFIDENCE_NAME + "_" + column.getName());
				copyValues(confidences, column, data, confidence);
			}
		}
		return data;
	}

	private static Attribute addAttribute(ExampleSet data, String name, int valueType, String role) {
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		data.getExampleTable().addAttribute(attribute);
		if (role == null) {
			data.getAttributes().addRegular(attribute);
		} else {
			data.getAttributes().setSpecialAttribute(attribute, role);
		}
		return attribute;
	}

	/** Copies row by row; a nominal source or target goes by the value's text. */
	private static void copyValues(ExampleSet source, Attribute from, ExampleSet target, Attribute to) {
		Iterator<Example> sourceRows = source.iterator();
		for (Example example : target) {
			Example row = sourceRows.next();
			double value = row.getValue(from);
			if (from.isNominal() || to.isNominal()) {
				example.setValue(to, Example.format(from, value));
			} else {
				example.setValue(to, value);
			}
		}
	}
}
