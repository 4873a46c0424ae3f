// Stand-in for the SolreVex Studio core: builds a stored connection.
package com.solrevex.connection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.Repository;

public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;
	private final List<Path> libraryFiles = new ArrayList<>();
	private final List<Path> otherFiles = new ArrayList<>();
	private Repository repository;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformationBuilder withLibraryFiles(List<Path> files) {
		libraryFiles.clear();
		if (files != null) {
			libraryFiles.addAll(files);
		}
		return this;
	}

	public ConnectionInformationBuilder withOtherFiles(List<Path> files) {
		otherFiles.clear();
		if (files != null) {
			otherFiles.addAll(files);
		}
		return this;
	}

	public ConnectionInformationBuilder inRepository(Repository repository) {
		this.repository = repository;
		return this;
	}

	public ConnectionInformation build() {
		return new ConnectionInformation(configuration, libraryFiles, otherFiles, repository);
	}
}
