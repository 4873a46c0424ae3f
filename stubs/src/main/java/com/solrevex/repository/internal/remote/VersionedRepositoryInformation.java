// Stand-in for the SolreVex Studio core: a server's description of a project (git address, uid, permissions, encryption keyset).
package com.solrevex.repository.internal.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionedRepositoryInformation extends VersionedRepositoryRequest {

	private String url;
	private String uid;
	private Long cleanupDate;

	/** The project's git address. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean getLfsEnabled() {
		return isLfsEnabled();
	}

	/** When the project was last reset on the server (milliseconds), or null. */
	public Long getCleanupDate() {
		return cleanupDate;
	}

	public void setCleanupDate(Long cleanupDate) {
		this.cleanupDate = cleanupDate;
	}
}
