// Stand-in for the SolreVex Studio core: a pull whose remote commits change files that the local commits change too.
package com.solrevex.git;

import java.nio.file.Path;
import java.util.List;

public class MergeConflict {

	private final List<Path> conflictingPaths;

	public MergeConflict(List<Path> conflictingPaths) {
		this.conflictingPaths = List.copyOf(conflictingPaths);
	}

	/** The files changed on both sides, relative to the repository. */
	public List<Path> getConflictingPaths() {
		return conflictingPaths;
	}
}
