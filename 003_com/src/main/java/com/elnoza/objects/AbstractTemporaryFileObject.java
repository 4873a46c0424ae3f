/*
 * Exposes a stream supplied by a subclass as a file object and copies it into a temporary file
 * only when a file or a length is asked for. openStream reads from that file once getFile has
 * created it, and otherwise opens a fresh source stream. getLength goes through getFile, so asking
 * for the size triggers the copy. The temporary file field is the only shared state, and it is set
 * only after a full copy has succeeded.
 */
package com.elnoza.objects;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractTemporaryFileObject extends FileObject {

	private final static String TEMP_FILE_PREFIX = "rm_fileobject_";
	private final static String TEMP_FILE_SUFFIX = ".temp";

	private File temporaryFile = null;

	@Override
	public final InputStream openStream() throws OperatorException {
		// Until getFile has run, each call opens a new source stream, and getFile later opens one
		// more to fill the file.
		if (temporaryFile != null) {
			try {
				return new FileInputStream(temporaryFile);
			} catch (FileNotFoundException e) {
				throw new OperatorException("303", e, temporaryFile, e.getMessage());
			}
		} else {
			return openSourceStream();
		}
	}

	/**
	 * Returns a temporary file holding a copy of the source stream. The file is created and filled
	 * on the first call and returned again by repeated calls. It is deleted when the JVM exits.
	 */
	public final File getFile() throws OperatorException {
		if (temporaryFile == null) {
			File file;
			try {
				file = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
				file.deleteOnExit();
			} catch (IOException e) {
				throw new OperatorException("303", e, "File in " + System.getProperty("java.io.tmpdir"), e.getMessage());
			}
			try (FileOutputStream fos = new FileOutputStream(file); InputStream in = openSourceStream();) {
				Tools.copyStreamSynchronously(in, fos, true);
			} catch (IOException e) {
				throw new OperatorException("303", e, file, e.getMessage());
			}
			// The field is assigned only after the copy finishes, so a failed copy leaves it null
			// and the next call retries with a new temporary file.
			temporaryFile = file;
		}
		return temporaryFile;
	}

	@Override
	public final long getLength() throws OperatorException {
		// Measuring the length this way copies the whole source to disk on the first call.
		return getFile().length();
	}

	public abstract InputStream openSourceStream() throws OperatorException;
}
