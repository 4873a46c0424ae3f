package com.solrevex.extension.jdbc.tools.jdbc.connection;

import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;

/** A legacy database connection: a name, the database kind, a URL and credentials. */
public class ConnectionEntry {

	private final String name;
	private final JDBCProperties properties;
	private final String url;
	private final String user;
	private final char[] password;
	private final String repository;

	public ConnectionEntry(String name, JDBCProperties properties, String url, String user, char[] password, String repository) {
		this.name = name;
		this.properties = properties;
		this.url = url;
		this.user = user;
		this.password = password == null ? new char[0] : password.clone();
		this.repository = repository;
	}

	public String getName() {
		return name;
	}

	public JDBCProperties getProperties() {
		return properties;
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public char[] getPassword() {
		return password.clone();
	}

	/** The repository the entry is stored in, or null for a local entry. */
	public String getRepository() {
		return repository;
	}
}
