// Stand-in for the SolreVex Studio core: a stored OAuth client connection, by its repository path.
package com.solrevex.connection.oauth.client;

import java.util.Map;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;

public class OauthClient {

	private static final String CONNECTIONS = "/Connections/";

	private final String path;
	private final ConnectionConfiguration configuration;

	public OauthClient(String path, ConnectionConfiguration configuration) {
		this.path = path;
		this.configuration = configuration;
	}

	/** The client's path below the repository's Connections folder (the whole path where it is elsewhere). */
	public String getName() {
		int at = path.indexOf(CONNECTIONS);
		return at < 0 ? path : path.substring(at + CONNECTIONS.length());
	}

	/** The client's values by "group.name". */
	public Map<String, ConfigurationParameter> getConfigurationParameters() {
		return configuration.getKeyMap();
	}

	@Override
	public String toString() {
		return path;
	}
}
