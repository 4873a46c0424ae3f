/*
 * Turns the single bin stream into an in-memory file object by reading all its bytes; a missing
 * bin stream fails with the IOException of getStream.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.BufferedFileObject;

/**
 * Reads bytes into a file object (bin).
 */
public class FileObjectDeserializer implements Deserializer {

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		return new BufferedFileObject(getStream(streams, getFormat()).readAllBytes());
	}

	@Override
	public String[] getExtension() {
		return new String[] {"bin"};
	}
}
