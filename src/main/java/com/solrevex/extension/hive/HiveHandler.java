package com.solrevex.extension.hive;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.google.common.base.Strings;
import com.solrevex.ProcessStoppedListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.hive.operator.HiveConnection;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.ParameterService;

/**
 * An open connection to HiveServer2 through the Hive JDBC driver (on the class path or among the JDBC driver files):
 * databases, columns of tables and queries, and queries that stop when the process is stopped.
 */
public class HiveHandler {

	public static final String DRIVER_CLASS = "org.apache.hive.jdbc.HiveDriver";

	/** The setting of the seconds a metadata request (and a connection test) may take; 30 by default. */
	public static final String PROPERTY_METADATA_TIMEOUT = "solrevex.hive.metadata_timeout";

	private static final int DEFAULT_METADATA_TIMEOUT = 30;

	private static final Pattern SECRET = Pattern.compile("(?i)((?:password|trustStorePassword|keyStorePassword)=)[^;&\\s]*");

	private final Connection connection;

	private HiveHandler(Connection connection) {
		this.connection = connection;
	}

	/** Connects to the connection's HiveServer2 as its user; a failure is a user error naming the (masked) URL. */
	public static HiveHandler getConnectedHiveHandler(Operator operator, HiveConnection hiveConnection) throws OperatorException {
		String url = hiveConnection.getUrl();
		Driver driver = JDBCProperties.getDriver(DRIVER_CLASS, null);
		if (driver == null) {
			throw new UserError(operator, new ClassNotFoundException(DRIVER_CLASS), "hive.hive_error_connection",
					maskSensitiveData(url), "No Hive JDBC driver " + DRIVER_CLASS);
		}
		Properties properties = new Properties();
		if (!Strings.isNullOrEmpty(hiveConnection.getUsername())) {
			properties.put("user", hiveConnection.getUsername());
			properties.put("password", Strings.nullToEmpty(hiveConnection.getPassword()));
		}
		try {
			Connection connection = driver.connect(url, properties);
			if (connection == null) {
				throw new SQLException("The Hive driver does not accept the URL " + maskSensitiveData(url));
			}
			return new HiveHandler(connection);
		} catch (SQLException e) {
			throw new UserError(operator, e, "hive.hive_error_connection", maskSensitiveData(url), extractMessageFromSqlError(e));
		}
	}

	public static int getMetadataTimeout() {
		String value = ParameterService.getParameterValue(PROPERTY_METADATA_TIMEOUT);
		try {
			return Strings.isNullOrEmpty(value) ? DEFAULT_METADATA_TIMEOUT : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_METADATA_TIMEOUT;
		}
	}

	/** The text with the values of passwords (e.g. in a JDBC URL) replaced by asterisks. */
	public static String maskSensitiveData(String text) {
		return text == null ? null : SECRET.matcher(text).replaceAll("$1***");
	}

	/** The query without its comments (-- to the line end and /* ... *&#47;), trimmed. */
	public static String removeComments(String query) {
		if (query == null) {
			return null;
		}
		return query.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\r\\n]*", "").trim();
	}

	/** The user error key of a failed query. */
	public static String getMessageKeyForSqlError(SQLException e) {
		return "hive.sql_error";
	}

	/** Hive's own message, without the driver's prefixes ("Error while compiling statement: FAILED: "). */
	public static String extractMessageFromSqlError(SQLException e) {
		String message = Strings.nullToEmpty(e.getMessage());
		int failed = message.indexOf("FAILED: ");
		return failed < 0 ? message : message.substring(failed + "FAILED: ".length());
	}

	/** Closes the result set and its statement, quietly. */
	public static void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement statement = rs.getStatement();
			rs.close();
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// nothing left to release
		}
	}

	/** The names of the databases. */
	public List<String> getDatabases() throws OperatorException {
		List<String> databases = new ArrayList<>();
		try (ResultSet rs = connection.getMetaData().getSchemas()) {
			while (rs.next()) {
				databases.add(rs.getString("TABLE_SCHEM"));
			}
		} catch (SQLException e) {
			throw new UserError(null, e, getMessageKeyForSqlError(e), extractMessageFromSqlError(e));
		}
		return databases;
	}

	/** The columns of the table as attributes. */
	public List<Attribute> getAttributes(TableName tableName) throws SQLException {
		List<Attribute> attributes = new ArrayList<>();
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet rs = metaData.getColumns(null, tableName.getDatabase(), tableName.getTableName(), "%")) {
			while (rs.next()) {
				attributes.add(AttributeFactory.createAttribute(rs.getString("COLUMN_NAME"),
						DatabaseHandler.getSolreVexTypeIndex(rs.getInt("DATA_TYPE"))));
			}
		}
		if (attributes.isEmpty()) {
			throw new SQLException("Table not found: " + tableName);
		}
		return attributes;
	}

	/** The columns that the query gives, asked for without reading rows. */
	public List<Attribute> getQueryAttributes(String query) throws SQLException, OperatorException {
		try (Statement statement = connection.createStatement()) {
			statement.setMaxRows(1);
			try (ResultSet rs = statement.executeQuery("SELECT * FROM (" + query + ") solrevex_query LIMIT 0")) {
				return getQueryAttributes(rs);
			}
		}
	}

	/**
	 * The columns of the result as attributes. Hive labels the columns of a whole-row select with their table
	 * ("t.a"); the attribute takes the column's own name.
	 */
	public List<Attribute> getQueryAttributes(ResultSet rs) throws OperatorException {
		List<Attribute> attributes = new ArrayList<>();
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				String label = metaData.getColumnLabel(i);
				attributes.add(AttributeFactory.createAttribute(label.substring(label.lastIndexOf('.') + 1),
						DatabaseHandler.getSolreVexTypeIndex(metaData.getColumnType(i))));
			}
		} catch (SQLException e) {
			throw new UserError(null, e, getMessageKeyForSqlError(e), extractMessageFromSqlError(e));
		}
		return attributes;
	}

	/** Runs the query; stopping the operator's process cancels it (Hive then reports "Query was cancelled"). */
	public ResultSet runQuery(String query, Operator operator) throws SQLException {
		Statement statement = connection.createStatement();
		ProcessStoppedListener cancel = process -> {
			try {
				statement.cancel();
			} catch (SQLException e) {
				// the query ends anyway
			}
		};
		com.solrevex.Process process = operator == null ? null : operator.getProcess();
		if (process != null) {
			process.addProcessStateListener(cancel);
		}
		try {
			return statement.executeQuery(query);
		} catch (SQLException e) {
			statement.close();
			throw e;
		} finally {
			if (process != null) {
				process.removeProcessStateListener(cancel);
			}
		}
	}

	public void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
			// nothing left to release
		}
	}
}
