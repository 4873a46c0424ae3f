/*
 * Reads the single ioo stream with the studio's own object serializer and accepts the result only
 * if it is an IOObject; anything else becomes an IOException.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

/**
 * Reads an object in the studio's own object format (ioo).
 */
public class IOObjectDeserializer implements Deserializer {

	@Override
	public IOObject deserialize(Map<String, InputStream> streams, @Nullable Operator op) throws IOException {
		// The fully qualified name is needed because this package's IOObjectSerializer shares the
		// simple name.
		Object object = new com.solrevex.operator.tools.IOObjectSerializer().deserialize(getStream(streams, getFormat()));
		if (!(object instanceof IOObject)) {
			throw new IOException("The stream holds no object of the studio.");
		}
		return (IOObject) object;
	}

	@Override
	public String[] getExtension() {
		return new String[] {"ioo"};
	}
}
