/*
 * Turns a JSON object of macro names and values into an example set of two nominal attributes,
 * named by the constants MacrosToJsonSerializer uses, with one row per key.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.tools.Ontology;

/**
 * Reads macros written by {@link MacrosToJsonSerializer} into a table of macro and value.
 */
public class MacrosFromJsonDeserializer implements Deserializer {

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		JSONObject json = new JSONObject(new String(getStream(streams, getFormat()).readAllBytes(), StandardCharsets.UTF_8));
		Attribute macro = AttributeFactory.createAttribute(MacrosToJsonSerializer.MACRO, Ontology.NOMINAL);
		Attribute value = AttributeFactory.createAttribute(MacrosToJsonSerializer.VALUE, Ontology.NOMINAL);
		// An empty JSON object yields a table with the two attributes and no rows.
		ExampleSetBuilder builder = ExampleSets.from(macro, value);
		// Each name and value is added to its attribute's mapping, and the row stores the mapping
		// indices; a value that is not a JSON string makes getString throw.
		for (String name : json.keySet()) {
			builder.addRow(new double[] {macro.getMapping().mapString(name), value.getMapping().mapString(json.getString(name))});
		}
		return builder.build();
	}

	@Override
	public String[] getExtension() {
		return new String[] {"macros"};
	}
}
