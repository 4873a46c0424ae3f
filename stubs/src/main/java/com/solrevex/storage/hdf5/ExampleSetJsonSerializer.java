// Stand-in for the SolreVex Studio core: writes an example set as JSON (its header as HeaderExampleSetJsonSerializer writes it, then its rows as raw values).
package com.solrevex.storage.hdf5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;

public class ExampleSetJsonSerializer extends JsonSerializer<ExampleSet> {

	@Override
	public void serialize(ExampleSet exampleSet, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeStartObject();
		generator.writeFieldName("header");
		new HeaderExampleSetJsonSerializer().serialize(new HeaderExampleSet(exampleSet), generator, provider);
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<Attribute> it = exampleSet.getAttributes().allAttributes(); it.hasNext();) {
			attributes.add(it.next());
		}
		generator.writeArrayFieldStart("rows");
		for (Example example : exampleSet) {
			generator.writeStartArray();
			for (Attribute attribute : attributes) {
				double value = example.getValue(attribute);
				if (Double.isNaN(value)) {
					generator.writeNull();
				} else {
					generator.writeNumber(value);
				}
			}
			generator.writeEndArray();
		}
		generator.writeEndArray();
		generator.writeEndObject();
	}

	/** An object as the Base64 text of its serialized form (for objects that JSON documents hold whole). */
	public static String toBase64(Object object) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
