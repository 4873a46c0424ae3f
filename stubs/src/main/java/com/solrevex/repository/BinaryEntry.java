// Stand-in for the SolreVex Studio core: a repository entry that is a file of any kind (a versioned repository's binary file).
package com.solrevex.repository;

import java.nio.file.Path;

public interface BinaryEntry extends DataEntry {

	/** The file on disk. */
	Path toPath();
}
