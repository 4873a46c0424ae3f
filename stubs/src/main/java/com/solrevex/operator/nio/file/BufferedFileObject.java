// Stand-in for the SolreVex Studio core: a file object held in memory.
package com.solrevex.operator.nio.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solrevex.operator.OperatorException;

public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;
	private File file;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public ByteArrayInputStream openStream() {
		return new ByteArrayInputStream(buffer);
	}

	/** Writes the bytes to a temporary file on first use. */
	@Override
	public File getFile() throws OperatorException {
		if (file == null) {
			try {
				file = File.createTempFile("buffered_fileobject_", ".tmp");
				file.deleteOnExit();
				Files.write(file.toPath(), buffer);
			} catch (IOException e) {
				throw new OperatorException("Cannot write temporary file: " + e.getMessage(), e);
			}
		}
		return file;
	}

	@Override
	public long getLength() {
		return buffer.length;
	}

	@Override
	public String toResultString() {
		return new String(buffer, StandardCharsets.UTF_8);
	}
}
