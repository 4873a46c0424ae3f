package com.solrevex.extension.modelsimulator.repository;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.storage.hdf5.ExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.ExampleSetJsonSerializer;

/**
 * A host model inside a stored object's JSON document: written whole, as the Base64 text of its serialized form.
 */
public final class HostModelJson {

	private HostModelJson() {}

	/** Writes the model as the Base64 text of its serialized form. */
	public static final class Serializer extends JsonSerializer<Object> {

		@Override
		public void serialize(Object model, JsonGenerator generator, SerializerProvider provider) throws IOException {
			generator.writeString(ExampleSetJsonSerializer.toBase64(model));
		}
	}

	/** Reads the model that {@link Serializer} wrote. */
	public static final class Deserializer extends JsonDeserializer<Object> {

		@Override
		public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			return ExampleSetJsonDeserializer.fromBase64(parser.getValueAsString());
		}
	}
}
