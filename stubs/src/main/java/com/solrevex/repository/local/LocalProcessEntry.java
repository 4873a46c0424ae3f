// Stand-in for the SolreVex Studio core: a process of a repository on disk, a <name>.rmp file holding its XML.
package com.solrevex.repository.local;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

class LocalProcessEntry extends LocalEntry implements com.solrevex.repository.versioned.BasicProcessEntry {

	LocalProcessEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	private File processFile() {
		return new File(file().getPath() + LocalRepository.PROCESS_SUFFIX);
	}

	@Override
	public String retrieveXML() throws RepositoryException {
		try {
			return Files.readString(processFile().toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public void storeXML(String xml) throws RepositoryException {
		try {
			Files.writeString(processFile().toPath(), xml, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public void delete() throws RepositoryException {
		if (!processFile().delete()) {
			throw new RepositoryException("Cannot delete " + getLocation());
		}
	}
}
