// Stand-in for the SolreVex Studio core: a file of any other suffix in a repository on disk, kept under its own name.
package com.solrevex.repository.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;

class LocalBinaryEntry extends LocalEntry implements BinaryEntry, DataEntry {

	LocalBinaryEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return "binary";
	}

	@Override
	public Path toPath() {
		return file().toPath();
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			return Files.newInputStream(toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		try {
			return Files.newOutputStream(toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public String getMimeType() {
		return "application/octet-stream";
	}

	@Override
	public void delete() throws RepositoryException {
		if (!file().delete()) {
			throw new RepositoryException("Cannot delete " + getLocation());
		}
	}
}
