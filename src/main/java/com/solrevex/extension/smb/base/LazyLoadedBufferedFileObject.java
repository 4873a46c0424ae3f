/*
 * Defers a download until the first read: openStream, getFile and getLength each go through load,
 * which calls the subclass's download, reads it fully into a BufferedFileObject and hands later
 * calls that same buffer. Subclasses supply only download.
 */
package com.solrevex.extension.smb.base;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file whose content is downloaded on first use and then kept in memory.
 */
public abstract class LazyLoadedBufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Turns a failure of the download into the error the user sees.
	 */
	@FunctionalInterface
	public interface DownloadErrorSupplier {

		UserError get(Throwable cause);
	}

	/**
	 * Transient, so after deserialization it is null and load falls back to a plain
	 * OperatorException.
	 */
	private final transient DownloadErrorSupplier downloadErrorSupplier;

	private transient BufferedFileObject buffer;

	protected LazyLoadedBufferedFileObject(DownloadErrorSupplier downloadErrorSupplier) {
		this.downloadErrorSupplier = downloadErrorSupplier;
	}

	/**
	 * Opens the remote content.
	 */
	protected abstract InputStream download() throws IOException;

	private synchronized BufferedFileObject load() throws OperatorException {
		// The check sits inside the synchronized method so concurrent first reads download once; a
		// failed download leaves buffer null and the next call tries again.
		if (buffer == null) {
			try (InputStream in = download()) {
				buffer = new BufferedFileObject(in.readAllBytes());
			} catch (IOException | RuntimeException e) {
				if (downloadErrorSupplier != null) {
					throw downloadErrorSupplier.get(e);
				}
				throw new OperatorException("Cannot download the file: " + e.getMessage(), e);
			}
		}
		return buffer;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		return load().openStream();
	}

	@Override
	public File getFile() throws OperatorException {
		return load().getFile();
	}

	@Override
	public long getLength() throws OperatorException {
		return load().getLength();
	}
}
