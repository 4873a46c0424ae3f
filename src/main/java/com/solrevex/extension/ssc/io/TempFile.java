package com.solrevex.extension.ssc.io;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.tools.TempFileTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The file object for downloaded objects.
 */
public class TempFile extends FileObject {

	/**
	 * Excluded from serialization.
	 */
	private final transient Path path;

	/**
	 * Tries to create a new temporary file using the prefix {@code rm_ssc_} and the suffix {@code .dump}.
	 *
	 * @throws IOException
	 * 		if creating the temporary file fails
	 */
	public TempFile() throws IOException {
		path = TempFileTools.createTempFile("rm_ssc_", ".dump");
	}

	/**
	 * Returns the path to the file.
	 *
	 * @return the path; never {@code null}
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * Returns the file.
	 *
	 * @return the file instance
	 */
	public File getFile() {
		return path.toFile();
	}

	@Override
	public long getLength() {
		// If the file no longer exists, the length is 0.
		return path.toFile().length();
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return Files.newInputStream(path);
		} catch (IOException e) {
			// A failure to open is reported with the path as the message argument.
			throw new OperatorException("301", e, path);
		}
	}

	@Override
	public String toString() {
		return "Temporary file: " + path;
	}

	@Override
	protected void finalize() throws Throwable {
		// The file is deleted only when the garbage collector finalizes this object, so it lasts
		// at least as long as any reference to it. A file that is already gone is ignored.
		Files.deleteIfExists(path);
	}
}
