// Stand-in for the SolreVex Studio core: the files a commit or the working copy changes, paths relative to the repository.
package com.solrevex.git;

import java.nio.file.Path;
import java.util.List;

public class FileChanges {

	/** A file's path before and after a copy or rename. */
	public static class PathPair {

		private final Path oldPath;
		private final Path newPath;

		public PathPair(Path oldPath, Path newPath) {
			this.oldPath = oldPath;
			this.newPath = newPath;
		}

		public Path getOldPath() {
			return oldPath;
		}

		public Path getNewPath() {
			return newPath;
		}
	}

	private final List<Path> added;
	private final List<PathPair> copied;
	private final List<PathPair> renamed;
	private final List<Path> modified;
	private final List<Path> removed;

	public FileChanges(List<Path> added, List<PathPair> copied, List<PathPair> renamed, List<Path> modified, List<Path> removed) {
		this.added = List.copyOf(added);
		this.copied = List.copyOf(copied);
		this.renamed = List.copyOf(renamed);
		this.modified = List.copyOf(modified);
		this.removed = List.copyOf(removed);
	}

	public List<Path> getAdded() {
		return added;
	}

	public List<PathPair> getCopied() {
		return copied;
	}

	public List<PathPair> getRenamed() {
		return renamed;
	}

	public List<Path> getModified() {
		return modified;
	}

	public List<Path> getRemoved() {
		return removed;
	}

	/** Whether no file is changed. */
	public boolean isClean() {
		return added.isEmpty() && copied.isEmpty() && renamed.isEmpty() && modified.isEmpty() && removed.isEmpty();
	}
}
