package com.solrevex.extension.pythonscripting.serialization;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

/**
 * Reads an object of some kind from one stream per extension.
 */
public interface Deserializer {

	/** Reads the object from the streams, keyed by their extensions. */
	IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError;

	/** Reads the object from the files pathWithoutExtension.extension that exist. */
	default IOObject deserialize(String pathWithoutExtension, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
		Map<String, InputStream> streams = new LinkedHashMap<>();
		try {
			for (String extension : getExtension()) {
				java.io.File file = new java.io.File(pathWithoutExtension + "." + extension);
				if (file.isFile()) {
					streams.put(extension, new FileInputStream(file));
				}
			}
			return deserialize(streams, op);
		} finally {
			for (InputStream stream : streams.values()) {
				stream.close();
			}
		}
	}

	String[] getExtension();

	default String getFormat() {
		return getExtension()[0];
	}

	/** The stream of the extension; an IOException names a missing one. */
	default InputStream getStream(Map<String, InputStream> streams, String extension) throws IOException {
		InputStream stream = streams.get(extension);
		if (stream == null) {
			throw new IOException("The " + extension + " part of the " + getFormat() + " format is missing.");
		}
		return stream;
	}
}
