package com.solrevex.extension.jdbc.tools.jdbc;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.jdbc.connection.ConnectionIsolationClassLoader;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;
import com.solrevex.operator.Operator;
import com.solrevex.tools.Ontology;

/**
 * An open connection to a database, made from a stored JDBC connection or a legacy connection entry. Closing it closes
 * the connection.
 */
public class DatabaseHandler implements AutoCloseable {

	private final String databaseUrl;
	private final List<Path> libPaths;
	private Connection connection;
	private int fetchSize;
	private String[] tableTypes;

	private DatabaseHandler(String databaseUrl, List<Path> libPaths) {
		this.databaseUrl = databaseUrl;
		this.libPaths = libPaths;
	}

	/**
	 * Opens a connection for the stored JDBC connection through {@link JDBCConnectionHandler#connect}, with the URL
	 * composed from host, port and database or the manual URL, and the connection's advanced settings.
	 */
	public static DatabaseHandler getConnectedDatabaseHandler(Operator operator, ConnectionInformation connection) throws SQLException {
		JDBCConnectionHandler.INSTANCE.initialize();
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
		ConfigurationParameter composedUrl = connection.getConfiguration().getParameter("db_config.URL");
		String url = composedUrl == null || !composedUrl.isEnabled() ? values.get("db_config.manual_url") : values.get("db_config.URL");
		if (StringUtils.isBlank(url)) {
			throw new SQLException("No database URL defined for jdbc connection " + connection.getConfiguration().getName());
		}
		List<Path> libs = connection.getLibraryFiles();
		DatabaseHandler handler = new DatabaseHandler(url, libs);
		Driver driver = JDBCProperties.getDriver(values.get("jdbc_driver.driver_class"),
				libs.stream().map(Path::toString).collect(Collectors.joining(",")));
		// native libraries that the driver loads while connecting are looked up in this handler's library paths
		Consumer<DatabaseHandler> unregister = null;
		if (driver instanceof DriverAdapter adapter
				&& adapter.getDriver().getClass().getClassLoader() instanceof ConnectionIsolationClassLoader loader) {
			unregister = loader.registerDBHandler(handler);
		}
		try {
			handler.connection = JDBCConnectionHandler.INSTANCE.connect(handler, values, libs);
		} finally {
			if (unregister != null) {
				unregister.accept(handler);
			}
		}
		try {
			handler.connection.setAutoCommit(Boolean.parseBoolean(values.getOrDefault("jdbc_advanced.autocommit", "true")));
			String fetchSize = StringUtils.trimToNull(values.get("jdbc_advanced.fetchSize"));
			handler.fetchSize = fetchSize == null ? 0 : Integer.parseInt(fetchSize);
		} catch (SQLException | NumberFormatException e) {
			handler.close();
			throw e instanceof SQLException s ? s : new SQLException("Invalid fetch size: " + e.getMessage(), e);
		}
		String tableTypes = StringUtils.trimToNull(values.get("jdbc_advanced.tableTypes"));
		handler.tableTypes = tableTypes == null ? null : StringUtils.split(tableTypes, ',');
		return handler;
	}

	/** Opens a connection for a legacy connection entry, with the first driver class of its database kind. */
	public static DatabaseHandler getConnectedDatabaseHandler(ConnectionEntry entry) throws SQLException {
		JDBCProperties properties = entry.getProperties();
		String[] classes = properties == null ? null : properties.getDriverClasses();
		String driverClass = classes != null && classes.length > 0 ? classes[0] : null;
		Driver driver = JDBCProperties.getDriver(driverClass, properties == null ? null : properties.getDriverJarFile());
		if (driver == null) {
			throw new SQLException("Could not find driver for class " + driverClass);
		}
		Properties props = new Properties();
		if (entry instanceof FieldConnectionEntry field) {
			props.putAll(field.getConnectionProperties());
		}
		if (entry.getUser() != null) {
			props.put("user", entry.getUser());
			props.put("password", new String(entry.getPassword()));
		}
		DatabaseHandler handler = new DatabaseHandler(entry.getURL(), List.of());
		handler.connection = driver.connect(entry.getURL(), props);
		if (handler.connection == null) {
			throw new SQLException("No suitable driver found for " + entry.getURL(), "08001");
		}
		return handler;
	}

	/** A handler for a connection that is already open. */
	public static DatabaseHandler getHandler(Connection connection) throws SQLException {
		DatabaseHandler handler = new DatabaseHandler(connection.getMetaData().getURL(), List.of());
		handler.connection = connection;
		return handler;
	}

	/** The value type of an attribute that holds values of the SQL type (a {@link Types} constant). */
	public static int getSolreVexTypeIndex(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return Ontology.INTEGER;
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.REAL:
				return Ontology.REAL;
			case Types.BIT:
			case Types.BOOLEAN:
				return Ontology.BINOMINAL;
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return Ontology.STRING;
			case Types.DATE:
				return Ontology.DATE;
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
				return Ontology.TIME;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return Ontology.DATE_TIME;
			default:
				return Ontology.POLYNOMINAL;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	/** The folders of the connection's library files, where its driver may find native libraries. */
	public List<Path> getLibPaths() {
		List<Path> paths = new ArrayList<>();
		for (Path lib : libPaths) {
			Path folder = lib.toAbsolutePath().getParent();
			if (folder != null && !paths.contains(folder)) {
				paths.add(folder);
			}
		}
		return paths;
	}

	/** A statement with the connection's fetch size. */
	public Statement createStatement(boolean scrollableAndInsensitive, boolean updatable) throws SQLException {
		Statement statement = connection.createStatement(
				scrollableAndInsensitive ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
				updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		if (fetchSize > 0) {
			statement.setFetchSize(fetchSize);
		}
		return statement;
	}

	/**
	 * The tables (of the connection's table types, all where none are set) in the schemas matching the pattern (all
	 * for null), each with its columns where fetchColumns is set (else an empty list). The two ints are the progress
	 * range of a caller's progress display; the handler shows no progress.
	 */
	public Map<TableName, List<ColumnIdentifier>> getAllTableMetaData(String schemaPattern, int progressMin, int progressMax,
			boolean fetchColumns) throws SQLException {
		Map<TableName, List<ColumnIdentifier>> result = new LinkedHashMap<>();
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet tables = metaData.getTables(null, schemaPattern, "%", tableTypes)) {
			while (tables.next()) {
				result.put(new TableName(tables.getString("TABLE_NAME"), tables.getString("TABLE_SCHEM"),
						tables.getString("TABLE_CAT"), tables.getString("TABLE_TYPE"), tables.getString("REMARKS")), new ArrayList<>());
			}
		}
		if (fetchColumns) {
			for (Map.Entry<TableName, List<ColumnIdentifier>> table : result.entrySet()) {
				TableName name = table.getKey();
				try (ResultSet columns = metaData.getColumns(name.getCatalog(), name.getSchema(), name.getTableName(), "%")) {
					while (columns.next()) {
						table.getValue().add(new ColumnIdentifier(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"),
								columns.getString("TYPE_NAME")));
					}
				}
			}
		}
		return result;
	}

	/** Closes the connection, if it is open. */
	public void disconnect() throws SQLException {
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
	}

	@Override
	public void close() throws SQLException {
		disconnect();
	}
}
