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
		byte[] bytes = Base64.getDecoder().decode(parser.getValueAsString());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (ExampleSet) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot read the example set: " + e.getMessage(), e);
		}
	}
}
