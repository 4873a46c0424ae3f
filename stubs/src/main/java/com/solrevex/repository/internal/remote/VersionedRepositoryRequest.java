// Stand-in for the SolreVex Studio core: the request that creates a project on a server (name, permissions, encryption keyset).
package com.solrevex.repository.internal.remote;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionedRepositoryRequest extends VersionedRepositoryShortInformation {

	/** What a user may do in a project. */
	public enum RepositoryPrivilege {
		READ, WRITE, OWNER
	}

	/** A user's or group's privilege in a project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RepositoryPermission {

		private String name;
		private RepositoryPrivilege privilege;

		public RepositoryPermission() {}

		public RepositoryPermission(String name, RepositoryPrivilege privilege) {
			this.name = name;
			this.privilege = privilege;
		}

		public String getName() {
			return name;
		}

		public RepositoryPrivilege getPrivilege() {
			return privilege;
		}
	}

	/** A project's encryption keyset, in the JSON form of the keyset. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RepositorySecret {

		private long primaryKeyId;
		private List<Map<String, Object>> key;

		public long getPrimaryKeyId() {
			return primaryKeyId;
		}

		public void setPrimaryKeyId(long primaryKeyId) {
			this.primaryKeyId = primaryKeyId;
		}

		public List<Map<String, Object>> getKey() {
			return key;
		}

		public void setKey(List<Map<String, Object>> key) {
			this.key = key;
		}
	}

	private String description;
	private List<RepositoryPermission> permissions;
	private RepositorySecret secret;
	private boolean lfsEnabled;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<RepositoryPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<RepositoryPermission> permissions) {
		this.permissions = permissions;
	}

	public RepositorySecret getSecret() {
		return secret;
	}

	public void setSecret(RepositorySecret secret) {
		this.secret = secret;
	}

	public boolean isLfsEnabled() {
		return lfsEnabled;
	}

	public void setLfsEnabled(boolean lfsEnabled) {
		this.lfsEnabled = lfsEnabled;
	}
}
