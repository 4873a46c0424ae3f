package com.solrevex.extension.indatabase.db;

import com.google.cloud.bigquery.BigQuery;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.example.Attribute;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryClient;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches information from the database to reduce access time. Uses the {@link DatabaseProvider} to distinguish between
 * database formats.
 */
public class CachedDatabaseHandler {

	/**
	 * Shared across all instances and keyed by getHashValue. Entries are only ever added, so a
	 * handler and its caches stay for as long as the class is loaded. Connections whose keys come
	 * out equal share one handler.
	 */
	private static final Map<Integer, CachedDatabaseHandler> handlerMap = new HashMap<>();
	/**
	 * The key is (connection hash + provider id hash) * 7 + offset. For example, with sums of 15
	 * this gives 106 for JDBC and 109 for BigQuery.
	 */
	private static final int HASH_MULTIPLIER = 7;
	private static final int HASH_JDBC_OFFSET = 1;
	private static final int HASH_BIGQUERY_OFFSET = 4;

	private final ConnectionInformation dbInformation;
	private final Operator dbOperator;
	private final BigQuery bigQuery;

	private final DatabaseProvider provider;
	private final AtomicReference<List<String>> projectList = new AtomicReference<>();
	private final Map<String, AtomicReference<List<String>>> schemaPerProject = new HashMap<>();
	private final Map<String, AtomicReference<List<String>>> tablesPerSchema = new HashMap<>();
	private final Map<String, AtomicReference<List<Attribute>>> columnsPerTable = new HashMap<>();

	/**
	 * One lock per handler serializes all cache loads and clearCache, across every project, schema
	 * and table slot.
	 */
	private final Object CACHE_LOCK = new Object();

	/**
	 * Create a hash value that uniquely identifies a connection with its {@link DatabaseProvider}.
	 *
	 * @param entryHash
	 * 		hash of the connection
	 * @param provider
	 * 		provider to identify (e.g., MySQL, PostgreSQL...)
	 * @param hashOffset
	 * 		some offset, determined by the type of connection (e.g., JDBC, BigQuery...)
	 * @return some hash that uniquely identifies a combination of connection and provider
	 */
	private static Integer getHashValue(final int entryHash, final DatabaseProvider provider, final int hashOffset) {
		// Int arithmetic, so large values wrap around silently instead of failing.
		return (entryHash + provider.getId().hashCode()) * HASH_MULTIPLIER + hashOffset;
	}

	/**
	 * @return {@code true} if a legacy-style database handler could be instantiated
	 */
	public boolean isDatabaseConnection() {
		// Only the JDBC constructor sets dbInformation; BigQuery handlers always return false
		// here.
		return dbInformation != null;
	}

	/**
	 * Retrieves an existing or new instance of {@link CachedDatabaseHandler} for the default type of connection.
	 *
	 * @param connectionInformation
	 * 		information about this connection, like name, user name, password etc.
	 * @param operator
	 * 		operator for establishing the connection, can be used when errors occur
	 * @param provider
	 * 		database provider defining the dialect and SQL syntax, as well as establishing the connection
	 * @return cached database handler for this connection
	 */
	public static CachedDatabaseHandler getOrCreate(final ConnectionInformation connectionInformation, final Operator operator, final DatabaseProvider provider) throws UserError, ConfigurationException {
		// Every configuration type other than JDBC is treated as a Google service connection. An
		// adapter of another type fails at the cast.
		if (connectionInformation.getConfiguration().getType().equals(JDBCConnectionHandler.INSTANCE.getType())) {
			return getOrCreateJDBCConnection(connectionInformation, operator, provider);
		}
		return getOrCreateBigQueryConnection((GoogleServiceConnection) ConnectionAdapterHandler.getHandler("google-cloud-storage").getAdapter(connectionInformation, operator), provider);
	}

	private static CachedDatabaseHandler getOrCreateJDBCConnection(final ConnectionInformation connectionInformation, final Operator operator, final DatabaseProvider provider) {
		String dialect = provider.getId();
		Integer key = getHashValue(getHashForConnectionInformation(connectionInformation), provider, HASH_JDBC_OFFSET);
		//add a lock, otherwise access to same connection/dialect could overlap and invalidate the results!
		synchronized (handlerMap) {
			if (!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format("Initializing new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
				CachedDatabaseHandler cachedDbHandler = new CachedDatabaseHandler(connectionInformation, operator, provider);
				handlerMap.put(key, cachedDbHandler);
				LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
			}
			// An existing handler is returned as is, and the operator given on later calls is
			// ignored. The handler keeps the operator from its first creation.
			return handlerMap.get(key);
		}
	}

	private static CachedDatabaseHandler getOrCreateBigQueryConnection(final GoogleServiceConnection bigQueryConnection, final DatabaseProvider provider) throws UserError {
		String dialect = provider.getId();
		Integer key = getHashValue(getHashForGoogleServiceConnection(bigQueryConnection), provider, HASH_BIGQUERY_OFFSET);
		//add a lock, otherwise access to same connection/dialect could overlap and invalidate the results!
		synchronized (handlerMap) {
			if (!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format("Initializing new cached database handler for %s with dialect %s", bigQueryConnection.getName(), dialect));
				// If creating the client throws, nothing is put into the map, so the next call
				// tries again.
				CachedDatabaseHandler cachedDbHandler = new CachedDatabaseHandler(bigQueryConnection, provider);
				handlerMap.put(key, cachedDbHandler);
				LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", bigQueryConnection.getName(), dialect));
			}
			return handlerMap.get(key);
		}
	}

	/**
	 * private constructor for {@link CachedDatabaseHandler}
	 *
	 * @param dbInformation
	 * 		information about this database connection, like name, user name, password etc.
	 * @param operator
	 * 		operator for establishing the connection, can be used when errors occur
	 * @param prov
	 * 		database provider defining the dialect and SQL syntax, as well as establishing the connection
	 */
	private CachedDatabaseHandler(final ConnectionInformation dbInformation, final Operator operator, final DatabaseProvider prov) {
		this.dbInformation = dbInformation;
		this.dbOperator = operator;
		this.bigQuery = null;
		this.provider = prov;
	}

	/**
	 * private constructor for {@link CachedDatabaseHandler} when using BigQuery connections
	 *
	 * @param bigQueryConnection
	 * 		connection to a BigQuery instance
	 * @param prov
	 * 		database provider defining the dialect and SQL syntax, as well as establishing the connection
	 */
	private CachedDatabaseHandler(final GoogleServiceConnection bigQueryConnection, final DatabaseProvider prov) throws UserError {
		// A null dbInformation marks a non-JDBC handler; getConnectedDatabaseHandler then throws.
		this.dbInformation = null;
		this.dbOperator = null;

		GoogleBigQueryClient client = GoogleBigQueryService.INSTANCE.createClient(bigQueryConnection, GoogleBigQueryClient.class);
		this.bigQuery = client.createConnection();
		this.provider = prov;
	}

	/**
	 * @return {@link BigQuery} instance for execution of BigQuery statements; will throw an {@link
	 * IllegalStateException} if the connection does not support BigQuery
	 */
	public BigQuery getBigQuery() {
		// JDBC handlers always hold a null bigQuery.
		if (bigQuery == null) {
			throw new IllegalStateException("This is not a BigQuery connection.");
		}
		return bigQuery;
	}

	/**
	 * @return dialect-specific {@link DatabaseProvider} for metadata retrieval from this connection
	 */
	public DatabaseProvider getProvider() {
		return this.provider;
	}

	/**
	 * For determining whether this database connection has already been used for reading/caching metadata, we simply
	 * need to evaluate the {@link ConnectionInformation} parameters for equality with some other connection
	 *
	 * @param info
	 * 		database connection information
	 * @return evaluation criterion for equality
	 */
	private static int getHashForConnectionInformation(final ConnectionInformation info) {
		// Parameter values are concatenated in sorted key order, so the order of the keys does not
		// matter. Id and name are included, so identical settings under another name or id get a
		// separate handler.
		return Objects.hash(
				info.getConfiguration().getAllParameterKeys().stream()
						.sorted()
						.map(key -> info.getConfiguration().getValue(key))
						.reduce((s1, s2) -> s1 + s2),
				info.getConfiguration().getType(),
				info.getConfiguration().getId(),
				info.getConfiguration().getName()
		);
	}

	/**
	 * For determining whether this database connection has already been used for reading/caching metadata, we simply
	 * need to evaluate the {@link GoogleServiceConnection} parameters for equality with some other connection
	 *
	 * @param connection
	 * 		Google service connection
	 * @return evaluation criterion for equality
	 */
	private static int getHashForGoogleServiceConnection(final GoogleServiceConnection connection) {
		// ID is left out, so connections that differ only in ID share one handler. The sorted
		// key=value array is spread into Objects.hash element by element.
		return Objects.hash(
				connection.getParameters().keySet().stream()
						.filter(k -> !k.equals("ID"))//we ignore the ID for this hash
						.sorted()
						.map(k -> k + "=" + connection.getParameter(k))
						.toArray());
	}

	/**
	 * Checks whether the cache contains the given schema. Retrieves cached objects where possible, otherwise updates
	 * the cache.
	 *
	 * @param schema name of the schema to check
	 * @param force  force update of cache even if already available
	 * @return {@code true} if the schema exists
	 */
	public boolean schemaExists(final String schema, final boolean force) throws SQLException, UserError {
		// The name is matched case-insensitively against the cached list.
		return getSchemaNames(force).stream().anyMatch(schema::equalsIgnoreCase);
	}

	/**
	 * Checks whether the cache contains the given schema. Retrieves cached objects where possible, otherwise updates
	 * the cache. Force refresh if already available.
	 *
	 * @param schema  name of the schema to check
	 * @param project name of the project to check
	 * @param force   force update of cache even if already available
	 * @return {@code true} if the schema exists
	 */
	public boolean schemaExists(final String project, final String schema, final boolean force) throws SQLException, UserError {
		return getSchemaNames(project, force).stream().anyMatch(schema::equalsIgnoreCase);
	}

	/**
	 * Checks whether the cache contains the given table. Retrieves cached objects where possible, otherwise
	 * updates the cache. Force refresh if already available.
	 *
	 * @param schema name of the schema to check
	 * @param table  name of the table to check
	 * @param force  force update of cache even if already available
	 * @return {@code true} if the table exists and has been found in cache
	 */
	public boolean tableExists(final String schema, final String table, final boolean force) throws SQLException, UserError {
		return getTableNames(schema, force).stream().anyMatch(table::equalsIgnoreCase);
	}

	/**
	 * Checks whether the cache contains the given table. Retrieves cached objects where possible, otherwise
	 * updates the cache. Force refresh if already available.
	 *
	 * @param schema name of the schema to check
	 * @param table  name of the table to check
	 * @param force  force update of cache even if already available
	 * @return {@code true} if the table exists and has been found in cache
	 */
	public boolean tableExists(final String project, final String schema, final String table, final boolean force) throws SQLException, UserError {
		return getTableNames(project, schema, force).stream().anyMatch(table::equalsIgnoreCase);
	}

	public List<String> getProjectNames(final boolean force) throws SQLException, UserError {
		return refreshCache(this.projectList, this.provider::getProjectNames, force);
	}

	/**
	 * Return all schemas. In case they are not part of the cache yet, add it to the cache first and return the cached
	 * result.
	 *
	 * @param force force update of cache even if already available.
	 * @return list of schemas for the database connection
	 */
	public List<String> getSchemaNames(final boolean force) throws SQLException, UserError {
		// The slot is created first so refreshCache always gets a non-null reference. The list
		// inside stays null until the first load.
		return refreshCache(slot(this.schemaPerProject, ""), this.provider::getSchemaNames, force);
	}

	/**
	 * Return all schemas of the given project. In case they are not part of the cache yet, add it to the cache first and
	 * return the cached result.
	 *
	 * @param project name of the project to return the schemas for
	 * @param force force update of cache even if already available.
	 * @return list of schemas in the given project for the database connection
	 */
	public List<String> getSchemaNames(final String project, final boolean force) throws SQLException, UserError {
		return refreshCache(slot(this.schemaPerProject, project), dbHandler -> this.provider.getSchemaNames(dbHandler, project), force);
	}

	/**
	 * Return all table names for the given schema. In case they are not part of the cache yet, add it to the cache first.
	 *
	 * @param schemaName name of the schema that contains the tables
	 * @param force force update of cache even if already available.
	 * @return list of tables in the given schema for the database connection
	 */
	public List<String> getTableNames(final String schemaName, final boolean force) throws SQLException, UserError {
		// Each part is quoted, so a schema named a.b in project x yields 'x'.'a.b', which stays
		// distinct from schema b in project x.a.
		String key = asProjectAndSchemaString("", schemaName);
		return refreshCache(slot(this.tablesPerSchema, key), dbHandler -> this.provider.getTableNames(dbHandler, schemaName), force);
	}

	/**
	 * Return all table names for the given schema. In case they are not part of the cache yet, add it to the cache first.
	 *
	 * @param projectName name of the project that contains the schema with tables
	 * @param schemaName name of the schema that contains the tables
	 * @param force force update of cache even if already available.
	 * @return list of tables in the given project+schema for the database connection
	 */
	public List<String> getTableNames(final String projectName, final String schemaName, final boolean force) throws SQLException, UserError {
		String key = asProjectAndSchemaString(projectName, schemaName);
		return refreshCache(slot(this.tablesPerSchema, key), dbHandler -> this.provider.getTableNames(dbHandler, projectName, schemaName), force);
	}

	/**
	 * Return column information for all columns of the given schema. In case they are not part of the cache yet, add
	 * it to the cache first.
	 *
	 * @param schema name of the schema to retrieve metadata for
	 * @param table  name of the table to retrieve metadata for
	 * @param force force update of cache even if already available.
	 * @return list of column information ({@link Attribute}) for the given table for the database connection
	 */
	public List<Attribute> getColumnMetaData(final String schema, final String table, final boolean force) throws SQLException, UserError {
		String key = asSchemaAndTableString("", schema, table);
		return refreshCache(slot(this.columnsPerTable, key), dbHandler -> this.provider.getColumnMetaData(dbHandler, schema, table), force);
	}

	/**
	 * Return column information for all columns of the given schema. In case they are not part of the cache yet, add
	 * it to the cache first.
	 *
	 * @param projectName name of the project to retrieve metadata for
	 * @param schema      name of the schema to retrieve metadata for
	 * @param table       name of the table to retrieve metadata for
	 * @param force       force update of cache even if already available
	 * @return list of column information ({@link Attribute}) for the given table for the database connection
	 */
	public List<Attribute> getColumnMetaData(final String projectName, final String schema, final String table, final boolean force) throws SQLException, UserError {
		String key = asSchemaAndTableString(projectName, schema, table);
		return refreshCache(slot(this.columnsPerTable, key), dbHandler -> this.provider.getColumnMetaData(dbHandler, projectName, schema, table), force);
	}

	/**
	 * Refreshes the cache for all project/schema/table combinations
	 *
	 * @param cacheRef
	 * 		cache to be locked during refresh (only returned in case not forced to refresh)
	 * @param supplierFunc
	 * 		function that will resolve the cache values
	 * @param force
	 * 		forces the cache to refresh and overwrite stored values
	 * @return the updated cached values
	 */
	private <T> List<T> refreshCache(final AtomicReference<List<T>> cacheRef, final SupplierThrowingSQLException<List<T>> supplierFunc, final boolean force) throws SQLException, UserError {
		// The first check skips the lock when a cached value exists. Callers queued on the lock
		// re-read the value and reuse a result just loaded by another thread. With force set, the
		// list is always reloaded.
		Objects.requireNonNull(cacheRef);
		List<T> cache = cacheRef.get();
		if (cache != null && !force) {
			return cache;
		}
		synchronized (CACHE_LOCK) {
			cache = cacheRef.get();
			if (cache != null && !force) {
				return cache;
			}
			// If the supplier throws, the previous cached value stays in place. A null result is
			// stored and causes a reload on the next call.
			List<T> result = supplierFunc.get(this);
			cacheRef.set(result);
			return result;
		}
	}

	private <T> AtomicReference<List<T>> slot(final Map<String, AtomicReference<List<T>>> map, final String key) {
		synchronized (CACHE_LOCK) {
			return map.computeIfAbsent(key, k -> new AtomicReference<>());
		}
	}

	private static String asProjectAndSchemaString(final String project, final String schema) {
		return String.format("'%s'.'%s'", project, schema);
	}

	private static String asSchemaAndTableString(final String project, final String schema, final String table) {
		return String.format("'%s'.'%s'.'%s'", project, schema, table);
	}

	/**
	 * Clear all caches. New data will be fetched on the next call of the respective get function.
	 *
	 */
	public void clearCache() {
		// The slots themselves are removed, not just their values, so the next lookup creates
		// fresh slots.
		synchronized (CACHE_LOCK) {
			this.projectList.set(null);
			this.schemaPerProject.clear();
			this.tablesPerSchema.clear();
			this.columnsPerTable.clear();
		}
	}

	/**
	 * Establishes a database connection with the given {@link ConnectionInformation}, or throws an exception.
	 *
	 * @return {@link DatabaseHandler} for the given connection
	 * @throws SQLException
	 * 		thrown when a valid connection cannot be established
	 */
	public DatabaseHandler getConnectedDatabaseHandler() throws SQLException {
		if (isDatabaseConnection()) {
			// Connects with the operator captured when this handler was first created.
			return DatabaseHandler.getConnectedDatabaseHandler(dbOperator, dbInformation);
		}

		throw new UnsupportedOperationException("This is a Google Cloud Services connection, no database handler is available.");
	}

	/**
	 * Like {@link java.util.function.Function} applied to this handler, but allowed to throw {@link java.sql.SQLException} and {@link UserError}.
	 */
	private interface SupplierThrowingSQLException<T> {
		T get(CachedDatabaseHandler dbHandler) throws SQLException, UserError;
	}

}
