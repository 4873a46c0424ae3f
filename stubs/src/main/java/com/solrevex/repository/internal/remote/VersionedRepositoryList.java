// Stand-in for the SolreVex Studio core: a server's list of projects.
package com.solrevex.repository.internal.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionedRepositoryList {

	private VersionedRepositoryShortInformation[] content;

	public VersionedRepositoryShortInformation[] getContent() {
		return content;
	}

	public void setContent(VersionedRepositoryShortInformation[] content) {
		this.content = content;
	}
}
