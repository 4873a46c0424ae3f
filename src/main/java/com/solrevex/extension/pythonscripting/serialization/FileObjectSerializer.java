/*
 * Copies the bytes of a file object unchanged into the one bin stream. It opens the object's own
 * stream and closes it afterwards, while the target stream stays open.
 */
package com.solrevex.extension.pythonscripting.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;

/**
 * Writes the bytes of a file object (bin).
 */
public class FileObjectSerializer implements Serializer {

	@Override
	public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException, UserError {
		checkIfCanHandle(resource);
		checkNumberOfStreams(streams);
		try (InputStream in = ((FileObject) resource).openStream()) {
			in.transferTo(streams[0]);
		} catch (UserError e) {
			throw e;
		} catch (OperatorException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public String[] getExtension() {
		return new String[] {"bin"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		return resource instanceof FileObject;
	}
}
