package com.solrevex.extension.cloudexecution.repository.entity;

/**
 * A cloud repository of the user, with the bytes it holds.
 */
public class RepositoryEntry {

	private String id;
	private long size;

	public String getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

}
