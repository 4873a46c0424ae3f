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

/**
 * Implements the caching behavior same as the base {@link FileObject}. This can be reused in
 * subclasses with other behaviour for {@link #openStream()} while file retrieval stays the same.
 *
 */
public abstract class AbstractTemporaryFileObject extends FileObject {

	private static final String TEMP_FILE_PREFIX = "rm_fileobject_";
	private static final String TEMP_FILE_SUFFIX = ".temp";
	private File temporaryFile = null;

	@Override
	public final InputStream openStream() throws OperatorException {
		// After getFile has made the copy, reads come from that copy, so openSourceStream is
		// called again only while no copy exists.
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

	@Override
	public final File getFile() throws OperatorException {
		if (temporaryFile == null) {
			File tempFile;
			try {
				// The copy is made on the first successful call only and returned on every later
				// call, so later changes to the source are never seen.
				tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
				tempFile.deleteOnExit();
			} catch (IOException e) {
				throw new OperatorException("303", e, "File in " + System.getProperty("java.io.tmpdir"), e.getMessage());
			}
			try (FileOutputStream fos = new FileOutputStream(tempFile); InputStream in = openSourceStream()) {
				Tools.copyStreamSynchronously(in, fos, true);
			} catch (IOException e) {
				throw new OperatorException("303", e, tempFile, e.getMessage());

			}
			temporaryFile = tempFile;

		}
		return temporaryFile;
	}

	@Override
	public final long getLength() throws OperatorException {
		// The length comes from the cached copy, so asking for it copies the whole source to disk
		// first.
		return getFile().length();
	}

	public abstract InputStream openSourceStream() throws OperatorException;


}
