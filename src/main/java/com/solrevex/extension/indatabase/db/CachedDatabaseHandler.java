package com.solrevex.extension.indatabase.db;

import com.google.cloud.bigquery.BigQuery;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.legacy.ConversionException;
import com.solrevex.example.Attribute;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides cached access to the common database operations provided by the {@link DatabaseProvider} in a performing way.
 * It provides a lazy hashed cache, meaning it will fill the cache upon request, and will reuse the filled cache whenever
 * possible or deleted manually.
 *
 * @see CachedConnectionProvider
 */
public class CachedDatabaseHandler {
	private final CachedConnectionProvider cachedConnectionProvider;
	private final Operator operator;

	public boolean isDatabaseConnection() {
		return this.cachedConnectionProvider.dbInformation != null;
	}

	/** Lazily creates the Handler using the provider information, returns the cached handler in case it is available. */
	public static CachedDatabaseHandler getOrCreate(ConnectionInformation connectionInformation, Operator operator, DatabaseProvider provider) throws UserError, ConfigurationException {
		CachedConnectionProvider cachedConnectionProvider;
		// Any type other than the JDBC type is treated as a Google service connection, and the
		// cast below requires this.
		if (connectionInformation.getConfiguration().getType().equals(JDBCConnectionHandler.INSTANCE.getType())) {
			cachedConnectionProvider = CachedConnectionProvider.getOrCreateJDBCConnection(connectionInformation, provider);
		} else {
			cachedConnectionProvider = CachedConnectionProvider.getOrCreateBigQueryConnection((GoogleServiceConnection) ConnectionAdapterHandler.getHandler("google-cloud-storage").getAdapter(connectionInformation, operator), provider);
		}
		// Each call returns a new handler bound to its own operator. Handlers with the same
		// connection key share one provider and its caches.
		return new CachedDatabaseHandler(operator, cachedConnectionProvider);
	}

	/** The cached handler of a stored JDBC connection. */
	public static CachedDatabaseHandler getOrCreateJDBCConnection(ConnectionInformation connectionInformation, Operator operator, DatabaseProvider provider) {
		return new CachedDatabaseHandler(operator, CachedConnectionProvider.getOrCreateJDBCConnection(connectionInformation, provider));
	}

	/** The cached handler of a Google BigQuery connection. */
	public static CachedDatabaseHandler getOrCreateBigQueryConnection(GoogleServiceConnection connection, Operator operator, DatabaseProvider provider) throws UserError {
		return new CachedDatabaseHandler(operator, CachedConnectionProvider.getOrCreateBigQueryConnection(connection, provider));
	}

	/**
	 * The cached handler of a legacy (predefined) connection: a database connection entry converted to a JDBC
	 * connection, else a BigQuery configurable of that name (whose query runner reads the operator's parameters).
	 */
	public static CachedDatabaseHandler getOrCreateLegacyDatabaseHandler(String connectionName, Operator operator, DatabaseProvider provider) throws UserError {
		ConnectionEntry entry = DatabaseConnectionService.getConnectionEntry(connectionName);
		if (!(entry instanceof FieldConnectionEntry)) {
			GoogleBigQueryConnection bigQuery = GoogleBigQueryConnection.find(connectionName);
			if (bigQuery == null) {
				throw new ConnectionEntryNotFound(null, connectionName);
			}
			return getOrCreateBigQueryConnection(bigQuery.toServiceConnection(), operator, provider);
		}
		try {
			return getOrCreateJDBCConnection(JDBCConnectionHandler.INSTANCE.convert((FieldConnectionEntry) entry), operator, provider);
		} catch (ConversionException e) {
			throw new UserError(null, e, "connection_error_with_message", e.getMessage());
		}
	}

	private CachedDatabaseHandler(Operator operator, CachedConnectionProvider cachedConnectionProvider) {
		this.operator = operator;
		this.cachedConnectionProvider = cachedConnectionProvider;
	}

	/** @return the big query connection */
	public BigQuery getBigQuery() {
		if (cachedConnectionProvider.bigQuery == null) {
			throw new IllegalStateException("This is not a BigQuery connection.");
		}

		return cachedConnectionProvider.bigQuery;
	}

	public DatabaseProvider getProvider() {
		return cachedConnectionProvider.provider;
	}

	/** Indicates whether this schema already exists in the database.
	 * @throws SQLException if meta data query fails
	 * @throws OperatorException */
	public boolean schemaExists(String schema, boolean force) throws SQLException, OperatorException {
		// Names are compared case-insensitively, so "Sales" matches a cached "SALES".
		return getSchemaNames(force).stream().anyMatch(schema::equalsIgnoreCase);
	}

	public boolean schemaExists(String project, String schema, boolean force) throws SQLException, OperatorException {
		return getSchemaNames(project, force).stream().anyMatch(schema::equalsIgnoreCase);
	}

	/** Indicates whether this table already exists in the database and schema provided.
	 * @throws SQLException if meta data query fails
	 * @throws OperatorException */
	public boolean tableExists(String schema, String table, boolean force) throws SQLException, OperatorException {
		return getTableNames(schema, force).stream().anyMatch(table::equalsIgnoreCase);
	}

	public boolean tableExists(String project, String schema, String table, boolean force) throws SQLException, OperatorException {
		return getTableNames(project, schema, force).stream().anyMatch(table::equalsIgnoreCase);
	}

	/**
	 * Gets the project names for the set db handler. If the projects have already been fetched, a cached variant is returned.
	 * @throws SQLException if fetching the projects does not work
	 * @throws OperatorException */
	public List<String> getProjectNames(boolean force) throws SQLException, OperatorException {
		return refreshCache(this.cachedConnectionProvider.projectList, cachedConnectionProvider.provider::getProjectNames, force);
	}

	/**
	 * Gets the schema names for the set db handler. If the schemas have already been fetched, a cached variant is returned.
	 * @throws SQLException if fetching the schemas does not work
	 * @throws OperatorException */
	public List<String> getSchemaNames(boolean force) throws SQLException, OperatorException {
		// schemas without a project are cached under the empty key
		return refreshCache(this.cachedConnectionProvider.schemaPerProject.computeIfAbsent("", k -> new AtomicReference<>()), cachedConnectionProvider.provider::getSchemaNames, force);
	}

	public List<String> getSchemaNames(String project, boolean force) throws SQLException, OperatorException {
		// The per-project entry is created before refreshCache, which rejects a null reference.
		return refreshCache(this.cachedConnectionProvider.schemaPerProject.computeIfAbsent(project, k -> new AtomicReference<>()), d -> cachedConnectionProvider.provider.getSchemaNames(d, project), force);
	}

	/**
	 * Gets the table names for the set db handler and the passed schema. If the table names have already been fetched, a cached variant is returned.
	 * @throws SQLException if fetching the tables does not work
	 * @throws OperatorException */
	public List<String> getTableNames(String schemaName, boolean force) throws SQLException, OperatorException {
		// The empty project gives the same key as getTableNames("", schemaName), so both calls
		// share one cache entry.
		String key = asProjectAndSchemaString("", schemaName);
		return refreshCache(this.cachedConnectionProvider.tablesPerSchema.computeIfAbsent(key, k -> new AtomicReference<>()), d -> cachedConnectionProvider.provider.getTableNames(d, schemaName), force);
	}

	public List<String> getTableNames(String projectName, String schemaName, boolean force) throws SQLException, OperatorException {
		String key = asProjectAndSchemaString(projectName, schemaName);
		return refreshCache(this.cachedConnectionProvider.tablesPerSchema.computeIfAbsent(key, k -> new AtomicReference<>()), d -> cachedConnectionProvider.provider.getTableNames(d, projectName, schemaName), force);
	}

	/**
	 * Gets the column meta data for the set db handler and the passed table and schema. If the meta data has already been fetched, a cached variant is returned.
	 * @throws SQLException if fetching the meta data does not work
	 * @throws OperatorException */
	public List<Attribute> getColumnMetaData(String schemaName, String tableName, boolean force) throws SQLException, OperatorException {
		// The empty project gives the same key as getColumnMetaData("", schemaName, tableName), so
		// both calls share one cache entry.
		String key = asSchemaAndTableString("", schemaName, tableName);
		return refreshCache(this.cachedConnectionProvider.columnsPerTable.computeIfAbsent(key, k -> new AtomicReference<>()), d -> cachedConnectionProvider.provider.getColumnMetaData(d, schemaName, tableName), force);
	}

	public List<Attribute> getColumnMetaData(String projectName, String schemaName, String tableName, boolean force) throws SQLException, OperatorException {
		String key = asSchemaAndTableString(projectName, schemaName, tableName);
		return refreshCache(this.cachedConnectionProvider.columnsPerTable.computeIfAbsent(key, k -> new AtomicReference<>()), d -> cachedConnectionProvider.provider.getColumnMetaData(d, projectName, schemaName, tableName), force);
	}


	/** Reloads the cache using the supplier function passed, if either the cache has not been initialized or has been cleared, or if a forced reload is requested. */
	private <T> List<T> refreshCache(AtomicReference<List<T>> cacheRef, SupplierThrowingSQLException<List<T>> supplierFunc, boolean force) throws SQLException, OperatorException {
		Objects.requireNonNull(cacheRef);  // fail fast
		List<T> cache = cacheRef.get();
		// Fast path without the lock. A non-null list is returned as is unless a reload is forced.
		if (cache != null && !force) {
			return cache;
		}
		// One lock per provider guards all of its caches, so loads of different caches on the same
		// provider run one at a time.
		synchronized (cachedConnectionProvider.CACHE_LOCK) {
			cache = cacheRef.get();  // this may change in the meantime while another thread blocks on this cache. Getting the list again checks whether this happened, and returns the list in this case.
			if (cache != null && !force) {
				return cache;
			}
			// If the supplier throws, the cached value stays unchanged. If it returns null, the
			// next call loads again.
			List<T> result = supplierFunc.get(this);

			// With force, every forced caller reloads, even right after another thread has loaded
			// the same entry.
			cacheRef.set(result);
			return result;
		}
	}

	private static String asProjectAndSchemaString(String project, String schema) {
		return String.format("'%s'.'%s'", project, schema);
	}

	private static String asSchemaAndTableString(String project, String schema, String table) {
		return String.format("'%s'.'%s'.'%s'", project, schema, table);
	}

	/**
	 * Clears the caches of the underlying connection provider, shared by all handlers using it.
	 * Does not affect the open connections that might be open or closed.
	 */
	public void clearCache() {
		synchronized (cachedConnectionProvider.CACHE_LOCK) {
			cachedConnectionProvider.projectList.set(null);
			// Removing the map entries drops their references. Later calls create fresh empty ones
			// through computeIfAbsent.
			cachedConnectionProvider.schemaPerProject.clear();
			cachedConnectionProvider.tablesPerSchema.clear();
			cachedConnectionProvider.columnsPerTable.clear();
		}
	}

	public DatabaseHandler getConnectedDatabaseHandler() throws SQLException {
		if (!isDatabaseConnection()) {
			throw new UnsupportedOperationException("This is a Google Cloud Services connection, no database handler is available.");
		}

		// A connected handler is requested on every call; only the connection information is
		// cached.
		return DatabaseHandler.getConnectedDatabaseHandler(operator, cachedConnectionProvider.dbInformation);
	}

	/**
	 * The operator this cached handler was initialized with.
	 */
	public Operator getOperator() {
		return operator;
	}

	/** A function on this handler that may throw an SQLException or OperatorException */
	private interface SupplierThrowingSQLException<T> {
		T get(CachedDatabaseHandler dbHandler) throws SQLException, OperatorException;
	}

}
