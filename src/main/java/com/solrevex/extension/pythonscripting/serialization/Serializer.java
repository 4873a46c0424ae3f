package com.solrevex.extension.pythonscripting.serialization;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

/**
 * Writes an object of some kind into one stream per extension.
 */
public interface Serializer {

	/** Writes the object into the streams, one per extension in the order of {@link #getExtension()}. */
	void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError;

	/** Writes the object into the files pathWithoutExtension.extension, one per extension. */
	default void serialize(IOObject resource, String pathWithoutExtension, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
		String[] extensions = getExtension();
		OutputStream[] streams = new OutputStream[extensions.length];
		try {
			for (int i = 0; i < extensions.length; i++) {
				streams[i] = new FileOutputStream(pathWithoutExtension + "." + extensions[i]);
			}
			serialize(resource, streams, op);
		} finally {
			for (OutputStream stream : streams) {
				if (stream != null) {
					stream.close();
				}
			}
		}
	}

	/** The file extensions of the streams; the first names the format. */
	String[] getExtension();

	boolean canHandle(IOObject resource);

	default String getFormat() {
		return getExtension()[0];
	}

	default void checkIfCanHandle(IOObject resource) throws IOException {
		if (!canHandle(resource)) {
			throw new IOException("The " + getFormat() + " format cannot hold " + (resource == null ? "nothing" : resource.getClass().getSimpleName()) + ".");
		}
	}

	default void checkNumberOfStreams(OutputStream[] streams) throws IOException {
		if (streams == null || streams.length != getExtension().length) {
			throw new IOException("The " + getFormat() + " format writes " + getExtension().length + " streams.");
		}
	}
}
