/*
 * Writes any object into the single ioo stream with the studio's own object serializer, the
 * counterpart of IOObjectDeserializer.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

/**
 * Writes any object in the studio's own object format (ioo).
 */
public class IOObjectSerializer implements Serializer {

	@Override
	public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException {
		checkIfCanHandle(resource);
		checkNumberOfStreams(streams);
		new com.solrevex.operator.tools.IOObjectSerializer().serialize(resource, streams[0]);
	}

	@Override
	public String[] getExtension() {
		return new String[] {"ioo"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		// Any non-null object is accepted, so checkIfCanHandle rejects only null.
		return resource != null;
	}
}
