/*
 * Decodes a JSON object holding a file name and Base64 content, writes the decoded bytes into a
 * fresh temporary file from the shared service, and wraps that file as a file object.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.SimpleFileObject;

/**
 * Reads a file written by {@link FoFileObjectSerializer} into a file of the service's temporary folder that keeps the
 * name's extension.
 */
public class FoFileObjectDeserializer implements Deserializer {

	private final SerializationService service;

	public FoFileObjectDeserializer(SerializationService service) {
		this.service = service;
	}

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		JSONObject json = new JSONObject(new String(getStream(streams, getFormat()).readAllBytes(), StandardCharsets.UTF_8));
		// A JSON object without "name" or "content" makes getString throw.
		String name = json.getString("name");
		// Only the text after the last dot is kept as the extension, so "data.tar.gz" gives "gz"
		// and a name without a dot gives an empty extension.
		int dot = name.lastIndexOf('.');
		Path file = service.createTempFile(dot < 0 ? "" : name.substring(dot + 1));
		Files.write(file, Base64.getDecoder().decode(json.getString("content")));
		return new SimpleFileObject(file.toFile());
	}

	@Override
	public String[] getExtension() {
		return new String[] {"fo"};
	}
}
