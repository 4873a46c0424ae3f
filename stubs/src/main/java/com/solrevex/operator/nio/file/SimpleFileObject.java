// Stand-in for the SolreVex Studio core: a file object for a file on disk.
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import com.solrevex.operator.OperatorException;

public class SimpleFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
		setSource(file.getAbsolutePath());
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new OperatorException("File not found: " + file, e);
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public String toResultString() {
		return "File: " + file.getAbsolutePath();
	}
}
