// Stand-in for the SolreVex Studio core: a stored connection: its configuration, its library and other files and its
// repository.
package com.solrevex.connection;

import java.nio.file.Path;
import java.util.List;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.Repository;

public class ConnectionInformation {

	private final ConnectionConfiguration configuration;
	private final List<Path> libraryFiles;
	private final List<Path> otherFiles;
	private final Repository repository;

	ConnectionInformation(ConnectionConfiguration configuration, List<Path> libraryFiles, List<Path> otherFiles, Repository repository) {
		this.configuration = configuration;
		this.libraryFiles = List.copyOf(libraryFiles);
		this.otherFiles = List.copyOf(otherFiles);
		this.repository = repository;
	}

	/** The repository the connection is stored in, or null. */
	public Repository getRepository() {
		return repository;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	public List<Path> getLibraryFiles() {
		return libraryFiles;
	}

	/** Files kept with the connection that are no libraries (e.g. a bundle of certificates). */
	public List<Path> getOtherFiles() {
		return otherFiles;
	}
}
