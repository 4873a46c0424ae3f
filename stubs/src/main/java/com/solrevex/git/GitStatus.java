// Stand-in for the SolreVex Studio core: the working copy's state against the last commit (paths relative to the repository).
package com.solrevex.git;

import java.util.Set;

public class GitStatus {

	private final Set<String> added;
	private final Set<String> changed;
	private final Set<String> removed;
	private final Set<String> missing;
	private final Set<String> modified;
	private final Set<String> untracked;
	private final Set<String> conflicting;

	public GitStatus(Set<String> added, Set<String> changed, Set<String> removed, Set<String> missing, Set<String> modified,
			Set<String> untracked, Set<String> conflicting) {
		this.added = Set.copyOf(added);
		this.changed = Set.copyOf(changed);
		this.removed = Set.copyOf(removed);
		this.missing = Set.copyOf(missing);
		this.modified = Set.copyOf(modified);
		this.untracked = Set.copyOf(untracked);
		this.conflicting = Set.copyOf(conflicting);
	}

	public boolean isClean() {
		return added.isEmpty() && changed.isEmpty() && removed.isEmpty() && missing.isEmpty() && modified.isEmpty()
				&& untracked.isEmpty() && conflicting.isEmpty();
	}

	/** Staged new files. */
	public Set<String> getAdded() {
		return added;
	}

	/** Staged changes of known files. */
	public Set<String> getChanged() {
		return changed;
	}

	/** Staged removals. */
	public Set<String> getRemoved() {
		return removed;
	}

	/** Known files deleted in the working copy. */
	public Set<String> getMissing() {
		return missing;
	}

	/** Known files changed in the working copy. */
	public Set<String> getModified() {
		return modified;
	}

	/** New files in the working copy. */
	public Set<String> getUntracked() {
		return untracked;
	}

	public Set<String> getConflicting() {
		return conflicting;
	}
}
