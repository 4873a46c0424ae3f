// Stand-in for the SolreVex Studio core: who commits to a versioned repository, and how the remote is signed in to.
package com.solrevex.versioning.repository;

import java.util.TimeZone;

public class RepositoryUser {

	private final String name;
	private final String email;
	private final TimeZone timeZone;
	private final RepositoryAuthenticator authenticator;

	public RepositoryUser(String name, String email, TimeZone timeZone, RepositoryAuthenticator authenticator) {
		this.name = name;
		this.email = email;
		this.timeZone = timeZone;
		this.authenticator = authenticator;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public RepositoryAuthenticator getAuthenticator() {
		return authenticator;
	}
}
