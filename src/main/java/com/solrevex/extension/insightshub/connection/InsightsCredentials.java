package com.solrevex.extension.insightshub.connection;

/**
 * The tenant and the client credentials (username, password) a token is asked for with.
 */
public final class InsightsCredentials {

	private final String tenant;
	private final String username;
	private final String password;

	public InsightsCredentials(String tenant, String username, String password) {
		this.tenant = tenant;
		this.username = username;
		this.password = password;
	}

	public String getTenant() {
		return tenant;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
