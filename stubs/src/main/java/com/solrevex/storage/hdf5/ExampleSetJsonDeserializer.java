// Stand-in for the SolreVex Studio core: reads the example set that ExampleSetJsonSerializer wrote.
package com.solrevex.storage.hdf5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.solrevex.example.ExampleSet;

public class ExampleSetJsonDeserializer extends JsonDeserializer<ExampleSet> {

	@Override
	public ExampleSet deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		return (ExampleSet) fromBase64(parser.getValueAsString());
	}

	/** The object whose serialized form the Base64 text holds. */
	public static Object fromBase64(String text) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot read the serialized object: " + e.getMessage(), e);
		}
	}
}
