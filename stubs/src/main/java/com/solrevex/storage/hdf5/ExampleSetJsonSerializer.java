// Stand-in for the SolreVex Studio core: writes an example set in a JSON document as the Base64 text of its serialized form.
package com.solrevex.storage.hdf5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.example.ExampleSet;

public class ExampleSetJsonSerializer extends JsonSerializer<ExampleSet> {

	@Override
	public void serialize(ExampleSet exampleSet, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeString(toBase64(exampleSet));
	}

	/** The Base64 text of the object's serialized form (also the table models' training headers). */
	public static String toBase64(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
