// Stand-in for the SolreVex Studio core: a server's description of a project (git address, uid, permissions, encryption keyset).
package com.solrevex.repository.internal.remote;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionedRepositoryInformation {

	private String name;
	private String displayName;
	private String url;
	private String uid;
	private boolean lfsEnabled;
	private List<VersionedRepositoryRequest.RepositoryPermission> permissions;
	private VersionedRepositoryRequest.RepositorySecret secret;
	private Long cleanupDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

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
		return lfsEnabled;
	}

	public void setLfsEnabled(boolean lfsEnabled) {
		this.lfsEnabled = lfsEnabled;
	}

	public List<VersionedRepositoryRequest.RepositoryPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<VersionedRepositoryRequest.RepositoryPermission> permissions) {
		this.permissions = permissions;
	}

	public VersionedRepositoryRequest.RepositorySecret getSecret() {
		return secret;
	}

	public void setSecret(VersionedRepositoryRequest.RepositorySecret secret) {
		this.secret = secret;
	}

	/** When the project was last reset on the server (milliseconds), or null. */
	public Long getCleanupDate() {
		return cleanupDate;
	}

	public void setCleanupDate(Long cleanupDate) {
		this.cleanupDate = cleanupDate;
	}
}
