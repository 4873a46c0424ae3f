// Stand-in for the SolreVex Studio core: an object stored in a repository on disk, a <name>.ioo file holding it serialized (or as JSON).
package com.solrevex.repository.local;

import java.io.File;
import java.io.IOException;

import com.solrevex.operator.IOObject;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;

class LocalIOObjectEntry extends LocalEntry implements IOObjectEntry {

	LocalIOObjectEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	private File objectFile() {
		return new File(file().getPath() + LocalRepository.IOOBJECT_SUFFIX);
	}

	@Override
	public IOObject retrieveData() throws RepositoryException {
		try {
			return LocalRepository.read(objectFile());
		} catch (IOException | ClassNotFoundException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	/** The class of the stored object (read to find it), or null where it cannot be read. */
	@Override
	public Class<? extends IOObject> getObjectClass() {
		try {
			return retrieveData().getClass();
		} catch (RepositoryException e) {
			return null;
		}
	}

	@Override
	public long getSize() {
		return objectFile().length();
	}

	@Override
	public void delete() throws RepositoryException {
		if (!objectFile().delete()) {
			throw new RepositoryException("Cannot delete " + getLocation());
		}
	}
}
