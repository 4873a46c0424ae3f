/*
 * Holds a pickled Python object as a file object: the constructor copies the given stream into a
 * new temporary .pkl file, and reading, the length and the result text all go back to that file.
 */
package com.solrevex.extension.pythonscripting.operator.scripting.python;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;

/**
 * A pickled Python object, kept in a temporary file.
 */
public class PythonNativeObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public PythonNativeObject(InputStream stream) throws IOException {
		// Each object gets its own file; deleteOnExit removes it only when the JVM exits.
		file = File.createTempFile("python_object_", ".pkl");
		file.deleteOnExit();
		// createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
		// would throw FileAlreadyExistsException.
		Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new OperatorException("Cannot read the Python object: " + e.getMessage(), e);
		}
	}

	@Override
	public long getLength() {
		// File.length gives 0 if the file is gone.
		return file.length();
	}

	@Override
	public String toResultString() {
		return "Python object (" + file.length() + " bytes)";
	}
}
