package com.solrevex.extension.cloudexecution.repository.entity;

/**
 * The entries of a cloud folder.
 */
public class FolderResponse {

	private PropertyEntry[] children;

	public PropertyEntry[] getChildren() {
		return children;
	}

}
