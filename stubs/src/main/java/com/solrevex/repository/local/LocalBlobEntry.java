// Stand-in for the SolreVex Studio core: raw bytes stored in a repository on disk, a <name>.blob file.
package com.solrevex.repository.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;

class LocalBlobEntry extends LocalEntry implements BinaryEntry, DataEntry {

	LocalBlobEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return "blob";
	}

	@Override
	public java.nio.file.Path toPath() {
		return blobFile().toPath();
	}

	/** The file holding the bytes. */
	File blobFile() {
		return new File(file().getPath() + LocalRepository.BLOB_SUFFIX);
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			return Files.newInputStream(blobFile().toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		try {
			return Files.newOutputStream(blobFile().toPath());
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
		if (!blobFile().delete()) {
			throw new RepositoryException("Cannot delete " + getLocation());
		}
	}
}
