package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

/**
 * Holds a format that is only part of another (the metadata of a CSV table): reading it alone fails.
 */
public class DummyDeserializer implements Deserializer {

	private final String format;

	public DummyDeserializer(String format) {
		this.format = format;
	}

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		throw new IOException("A " + format + " file is read only together with its data file.");
	}

	@Override
	public String[] getExtension() {
		return new String[] {format};
	}
}
