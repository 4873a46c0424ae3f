// Stand-in for the SolreVex Studio core: a stored connection: its configuration, its library files and its repository.
package com.solrevex.connection;

import java.nio.file.Path;
import java.util.List;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.Repository;

public class ConnectionInformation {

	private final ConnectionConfiguration configuration;
	private final List<Path> libraryFiles;
	private final Repository repository;

	ConnectionInformation(ConnectionConfiguration configuration, List<Path> libraryFiles, Repository repository) {
		this.configuration = configuration;
		this.libraryFiles = List.copyOf(libraryFiles);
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
}
