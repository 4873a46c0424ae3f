/*
 * Turns a two-column macro table into a JSON object in the one macros stream. Each row puts its
 * macro name as the key and its value as the value, the form MacrosFromJsonDeserializer reads
 * back.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.json.JSONObject;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

/**
 * Writes macros, a table of the nominal attributes macro and value, as a JSON object of names and values (macros).
 */
public class MacrosToJsonSerializer implements Serializer {

	/**
	 * The attribute names shared with MacrosFromJsonDeserializer, which uses them to name the
	 * columns it builds.
	 */
	static final String MACRO = "macro";
	static final String VALUE = "value";

	@Override
	public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException {
		checkIfCanHandle(resource);
		checkNumberOfStreams(streams);
		ExampleSet set = (ExampleSet) resource;
		Attribute macro = set.getAttributes().get(MACRO);
		Attribute value = set.getAttributes().get(VALUE);
		JSONObject json = new JSONObject();
		for (Example example : set) {
			// JSONObject.put replaces an existing key, so among rows with the same macro name, the
			// last row's value is written.
			json.put(example.getNominalValue(macro), example.getNominalValue(value));
		}
		streams[0].write(json.toString().getBytes(StandardCharsets.UTF_8));
		streams[0].flush();
	}

	@Override
	public String[] getExtension() {
		return new String[] {"macros"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		if (!(resource instanceof ExampleSet)) {
			return false;
		}
		ExampleSet set = (ExampleSet) resource;
		Attribute macro = set.getAttributes().get(MACRO);
		Attribute value = set.getAttributes().get(VALUE);
		// allSize must be exactly 2 and both named attributes must be nominal, so a table with any
		// third attribute is refused.
		return set.getAttributes().allSize() == 2 && macro != null && macro.isNominal() && value != null && value.isNominal();
	}
}
