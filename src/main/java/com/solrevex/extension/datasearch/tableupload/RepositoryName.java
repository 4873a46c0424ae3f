/*
 * Repository names from a server reply. Unknown JSON properties are ignored, and the list stays
 * empty when the reply has no such property.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's list of repository names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryName {

	private List<String> repositoryNames = new ArrayList<>();

	public List<String> getRepositoryNames() {
		return repositoryNames;
	}

	public void setRepositoryNames(List<String> repositoryNames) {
		this.repositoryNames = repositoryNames;
	}
}
