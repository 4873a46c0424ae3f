// Stand-in for the SolreVex Studio core: the file object of a repository entry holding bytes; its file is a copy of them.
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class BinaryEntryFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final RepositoryLocation location;
	private File file;

	public BinaryEntryFileObject(RepositoryLocation location) {
		this.location = location;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof BlobEntry)) {
				throw new OperatorException("No file entry at " + location);
			}
			return ((BlobEntry) entry).openInputStream();
		} catch (RepositoryException e) {
			throw new OperatorException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}

	@Override
	public File getFile() throws OperatorException {
		if (file == null) {
			try (InputStream in = openStream()) {
				File copy = File.createTempFile("entry", "-" + location.getName());
				copy.deleteOnExit();
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file = copy;
			} catch (IOException e) {
				throw new OperatorException("Cannot read " + location + ": " + e.getMessage(), e);
			}
		}
		return file;
	}

	@Override
	public long getLength() throws OperatorException {
		return getFile().length();
	}

	@Override
	public String toString() {
		return location.toString();
	}
}
