// Stand-in for the SolreVex Studio core: a file of any other suffix in a repository on disk, kept under its own name.
package com.solrevex.repository.local;

import java.io.File;
import java.nio.file.Path;

import com.solrevex.repository.BinaryEntry;

class LocalBinaryEntry extends LocalBlobEntry implements BinaryEntry {

	LocalBinaryEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return "binary";
	}

	@Override
	File blobFile() {
		return file();
	}

	@Override
	public Path toPath() {
		return file().toPath();
	}
}
