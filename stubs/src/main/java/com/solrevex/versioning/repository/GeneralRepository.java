// Stand-in for the SolreVex Studio core: a repository of files under one root folder, versioned with git.
package com.solrevex.versioning.repository;

import java.nio.file.Path;

/** I, O and F (the file streams and folder type) are for the callers that name them. */
public abstract class GeneralRepository<I, O, F> {

	private final String alias;
	private final Path root;
	private volatile boolean editable;

	protected GeneralRepository(String alias, Path root, boolean editable) {
		this.alias = alias;
		this.root = root;
		this.editable = editable;
	}

	public String getAlias() {
		return alias;
	}

	public Path getRoot() {
		return root;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public abstract Versioning getVersioning();
}
