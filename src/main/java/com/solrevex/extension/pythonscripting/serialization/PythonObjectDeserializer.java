/*
 * Wraps the single pkl stream in a Python native object, which receives the stream itself; a
 * missing pkl stream fails with the IOException of getStream.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

/**
 * Reads a pickled Python object (pkl).
 */
public class PythonObjectDeserializer implements Deserializer {

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		return new PythonNativeObject(getStream(streams, getFormat()));
	}

	@Override
	public String[] getExtension() {
		return new String[] {"pkl"};
	}
}
