package com.solrevex.extension.remote.repository.versioned;

import java.net.URL;

import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.versioning.repository.Versioning;

/**
 * A git-backed repository that is a project of a SolreVex server: its git remote, its server and its status against the
 * remote.
 */
public interface VersionedServerRepository extends NewVersionedRepository {

	@Override
	VersionedRepositoryGitStatus getStatus();

	SolreVexServerConfiguration getRMServerConfiguration();

	URL getGitUrl();

	String getBaseUrl();

	String getFrontEndUrl();

	Versioning versioning();

	void connect();

	void disconnect();
}
