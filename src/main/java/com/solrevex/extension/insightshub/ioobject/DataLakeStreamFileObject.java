/*
 * Wraps a one-shot input stream as a file object: getFile copies the stream into a temporary file
 * on the first call and caches it, and openStream and getLength both go through getFile, so later
 * reads use the copy.
 */
package com.solrevex.extension.insightshub.ioobject;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file of the data lake, read from its stream once: the first use copies it into a temporary file that later uses
 * read.
 */
public class DataLakeStreamFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final String path;
	/**
	 * Transient, and dropped once copied; only the copied file is kept.
	 */
	private transient InputStream stream;
	private File file;

	public DataLakeStreamFileObject(String path, InputStream stream) {
		this.path = path;
		this.stream = stream;
	}

	public String getPath() {
		return path;
	}

	@Override
	public synchronized File getFile() throws OperatorException {
		if (file == null) {
			try (InputStream in = stream) {
				String name = path.substring(path.lastIndexOf('/') + 1);
				// Keeps the last path segment in the name, e.g. /lake/a/data.csv gives
				// datalake_<random>_data.csv; the file is removed when the JVM exits.
				File copy = Files.createTempFile("datalake_", "_" + name).toFile();
				copy.deleteOnExit();
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file = copy;
				stream = null;
			} catch (IOException e) {
				throw new UserError(null, e, 302, path, e.getMessage());
			}
		}
		return file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return Files.newInputStream(getFile().toPath());
		} catch (IOException e) {
			throw new UserError(null, e, 302, path, e.getMessage());
		}
	}

	@Override
	public long getLength() throws OperatorException {
		return getFile().length();
	}

	@Override
	public String toString() {
		return "Data lake file " + path;
	}
}
