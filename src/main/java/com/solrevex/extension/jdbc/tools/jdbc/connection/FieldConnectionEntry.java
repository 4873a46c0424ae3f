package com.solrevex.extension.jdbc.tools.jdbc.connection;

import java.util.Properties;

import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;

/**
 * A legacy database connection given by host, port and database; its URL is the kind's prefix, host, ":", port, the
 * kind's separator and the database.
 */
public class FieldConnectionEntry extends ConnectionEntry {

	private final String host;
	private final String port;
	private final String database;
	private final Properties connectionProperties;

	public FieldConnectionEntry(String name, JDBCProperties properties, String host, String port, String database, String user,
			char[] password, Properties connectionProperties, String repository) {
		super(name, properties, url(properties, host, port, database), user, password, repository);
		this.host = host;
		this.port = port;
		this.database = database;
		this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
	}

	private static String url(JDBCProperties properties, String host, String port, String database) {
		String prefix = properties == null || properties.getUrlPrefix() == null ? "jdbc:" : properties.getUrlPrefix();
		String separator = properties == null || properties.getDbNameSeperator() == null ? "/" : properties.getDbNameSeperator();
		return prefix + host + (port != null ? ":" + port : "") + separator + (database != null ? database : "");
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getDatabase() {
		return database;
	}

	/** The extra properties handed to the driver. */
	public Properties getConnectionProperties() {
		return connectionProperties;
	}
}
