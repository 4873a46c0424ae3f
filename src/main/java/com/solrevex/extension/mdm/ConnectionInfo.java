package com.solrevex.extension.mdm;

import com.solrevex.repository.RepositoryLocation;

/**
 * A connection that a deployment location uses (the logging database or the email server): its nice name and the
 * repository location of the stored connection.
 */
public class ConnectionInfo {

	private final String name;
	private final RepositoryLocation repositoryLocation;

	public ConnectionInfo(String name, RepositoryLocation repositoryLocation) {
		this.name = name;
		this.repositoryLocation = repositoryLocation;
	}

	public String getName() {
		return name;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	@Override
	public String toString() {
		return name;
	}
}
