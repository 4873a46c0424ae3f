// Stand-in for the SolreVex Studio core: a stored connection: its configuration and its library files.
package com.solrevex.connection;

import java.nio.file.Path;
import java.util.List;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformation {

	private final ConnectionConfiguration configuration;
	private final List<Path> libraryFiles;

	ConnectionInformation(ConnectionConfiguration configuration, List<Path> libraryFiles) {
		this.configuration = configuration;
		this.libraryFiles = List.copyOf(libraryFiles);
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	public List<Path> getLibraryFiles() {
		return libraryFiles;
	}
}
