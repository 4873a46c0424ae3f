package com.solrevex.extension.sharepoint.base;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;

/**
 * A file of a cloud storage, read from its stream on first use and then kept in memory (and in a temporary file
 * when a file is asked for).
 */
public class LazyLoadedBufferedStreamObject extends FileObject {

	private static final long serialVersionUID = 1L;

	/** Makes the error reported when reading the file fails. */
	public interface DownloadErrorSupplier {
		UserError get(Throwable cause);
	}

	private transient InputStream stream;
	private final String cloudResourceName;
	private final transient DownloadErrorSupplier errorSupplier;
	private byte[] bytes;
	private File file;

	public LazyLoadedBufferedStreamObject(InputStream stream, String cloudResourceName, DownloadErrorSupplier errorSupplier) {
		this.stream = stream;
		this.cloudResourceName = cloudResourceName;
		this.errorSupplier = errorSupplier;
	}

	/** The file's path in the storage. */
	public String getCloudResourceName() {
		return cloudResourceName;
	}

	private synchronized byte[] getBytes() throws UserError {
		if (bytes == null) {
			try (InputStream in = stream) {
				bytes = in.readAllBytes();
			} catch (IOException | RuntimeException e) {
				throw errorSupplier.get(e);
			}
			stream = null;
		}
		return bytes;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		return new ByteArrayInputStream(getBytes());
	}

	@Override
	public synchronized File getFile() throws OperatorException {
		if (file == null) {
			String name = new File(cloudResourceName).getName();
			int dot = name.lastIndexOf('.');
			try {
				File temp = File.createTempFile("sharepoint", dot < 0 ? null : name.substring(dot));
				temp.deleteOnExit();
				Files.write(temp.toPath(), getBytes());
				file = temp;
			} catch (IOException e) {
				throw errorSupplier.get(e);
			}
		}
		return file;
	}

	@Override
	public long getLength() throws OperatorException {
		return getBytes().length;
	}

	@Override
	public String toString() {
		return "SharePoint file " + cloudResourceName;
	}
}
