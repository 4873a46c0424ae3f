package com.solrevex.extension.remote.keycloak;

import java.util.Objects;

/**
 * A server address and a project on it (null for the server itself): the key under which sign-ins and browser
 * profiles are kept.
 */
public final class ProjectUrlInfo {

	private final String url;
	private final String project;

	public ProjectUrlInfo(String aiHubUrl, String project) {
		this.url = aiHubUrl;
		this.project = project;
	}

	public String getUrl() {
		return url;
	}

	public String getProject() {
		return project;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ProjectUrlInfo)) {
			return false;
		}
		ProjectUrlInfo other = (ProjectUrlInfo) o;
		return Objects.equals(url, other.url) && Objects.equals(project, other.project);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, project);
	}

	/** The profile id: the address, and the project after a slash where there is one. */
	@Override
	public String toString() {
		return project == null ? url : url + "/" + project;
	}
}
