package com.solrevex.extension.cloud.connectivity.operator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

import java.util.Iterator;

/**
 * Rows as JSON objects for web services: each attribute a field, numbers as numbers, other values as text, missing
 * values as null.
 */
public final class ExampleJson {

	public static final ObjectMapper MAPPER = new ObjectMapper();

	private ExampleJson() {
		throw new IllegalStateException("Utility class");
	}

	/** The example as an object, leaving out the attribute named {@code except} (none for null). */
	public static ObjectNode row(Example example, String except) {
		ObjectNode row = MAPPER.createObjectNode();
		for (Iterator<Attribute> i = example.getAttributes().allAttributes(); i.hasNext();) {
			Attribute attribute = i.next();
			if (attribute.getName().equals(except)) {
				continue;
			}
			double value = example.getValue(attribute);
			if (Double.isNaN(value)) {
				row.putNull(attribute.getName());
			} else if (attribute.isNumerical()) {
				row.put(attribute.getName(), value);
			} else {
				row.put(attribute.getName(), example.getValueAsString(attribute));
			}
		}
		return row;
	}
}
