// Stand-in for the SolreVex Studio core: a repository entry holding a file's bytes, with the file on disk.
package com.solrevex.repository;

import java.nio.file.Path;

public interface BinaryEntry extends BlobEntry {

	/** The file holding the entry's bytes. */
	Path toPath() throws java.io.IOException;

	default java.io.OutputStream openOutputStream() throws RepositoryException {
		return openOutputStream(getMimeType());
	}
}
