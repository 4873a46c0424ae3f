package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.annotation.Nullable;

import org.json.JSONObject;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.SimpleFileObject;

/**
 * Writes a file object of a file on disk with its file name (fo): a JSON object of the name and the Base64 content.
 */
public class FoFileObjectSerializer implements Serializer {

	@Override
	public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException {
		checkIfCanHandle(resource);
		checkNumberOfStreams(streams);
		java.io.File file = ((SimpleFileObject) resource).getFile();
		JSONObject json = new JSONObject().put("name", file.getName())
				.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		streams[0].write(json.toString().getBytes(StandardCharsets.UTF_8));
		streams[0].flush();
	}

	@Override
	public String[] getExtension() {
		return new String[] {"fo"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		return resource instanceof SimpleFileObject;
	}
}
