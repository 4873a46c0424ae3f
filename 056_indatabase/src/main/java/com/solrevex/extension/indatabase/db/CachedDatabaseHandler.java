package com.solrevex.extension.indatabase.db;

import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.AbstractConfigurator;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A database handler that caches metadata.
 *
 */
public class CachedDatabaseHandler {

    /**
     * Handlers are shared process-wide through the static map below.
     */
    protected static final Logger LOGGER = Logger.getLogger(CachedDatabaseHandler.class.getName());

    /**
     * The key is (connection name, provider id), so one connection used with two dialects gets two
     * separate handlers and caches.
     */
    private static final Map<Pair<String, String>, CachedDatabaseHandler> handlerMap = new ConcurrentHashMap<>();

    private final String connectionName;
    private final int entryHash;
    private final DatabaseProvider provider;
    /**
     * A null value inside a reference means "not fetched yet". An empty list is a valid cached
     * result.
     */
    private final AtomicReference<List<String>> schemaList = new AtomicReference<>();
    /**
     * Keyed by schema name. These maps are replaced wholesale by clearCache, so they are volatile
     * to make the new map visible to other threads.
     */
    private volatile Map<String, AtomicReference<List<String>>> tablesPerSchema = new HashMap<>();
    /**
     * Keyed by the quoted schema/table string from asSchemaAndTableString.
     */
    private volatile Map<String, AtomicReference<List<Attribute>>> columnsPerTable = new HashMap<>();

    /**
     * Get the hash code of this connection's properties.
     *
     * @param connectionName
     *            the name of the connection
     * @return the hash of connection's properties
     * @throws ConnectionEntryNotFound
     *             Whenever the named connection entry is not found
     */
    public static int hashEntry(final String connectionName) throws ConnectionEntryNotFound {
        // JDBC entries take precedence over BigQuery configurables with the same name.
        final ConnectionEntry e = DatabaseConnectionService.getConnectionEntry(connectionName);
        if (e != null) {
            final JDBCProperties props = e.getProperties();
            // Covers the identifying fields, credentials and driver properties, so changing any of
            // them yields a new hash. getOrCreateDatabaseHandler then discards the stale handler.
            return Objects.hash(e.getClass().getName(), e.getName(), e.getPassword(),
                    e.getRepository(), e.getURL(), e.getUser(), props.getDbNameSeperator(),
                    props.getDefaultPort(), Arrays.hashCode(props.getDriverClasses()),
                    props.getDriverJarFile(), props.getName(), props.getUrlPrefix());
        }
        // Fallback when no JDBC entry exists: the hash of the BigQuery configurable's parameter
        // handler is used instead.
        GoogleBigQueryConnection c = getGoogleCloudEntry(connectionName);
        if (c == null) {
            throw new ConnectionEntryNotFound(null, connectionName);
        } else {
            AbstractConfigurator conf = ConfigurationManager.getInstance()
                    .getAbstractConfigurator(c.getTypeId());
            return conf.getParameterHandler(c).hashCode();
        }
    }

    private static boolean isDatabaseConnection(final String connectionName) {
        return DatabaseConnectionService.getConnectionEntry(connectionName) != null;
    }

    private static GoogleBigQueryConnection getGoogleCloudEntry(final String connectionName) {
        // Linear scan over all configurables. The first BigQuery entry with a matching name wins.
        for (Configurable entry : ConfigurationManager.getInstance().getAllConfigurables()) {
            if (entry instanceof GoogleBigQueryConnection
                    && ((GoogleBigQueryConnection) entry).getName().equals(connectionName)) {
                return (GoogleBigQueryConnection) entry;
            }
        }
        return null;
    }

    private static boolean isGoogleCloudConnection(final String connectionName) {
        return getGoogleCloudEntry(connectionName) != null;
    }

    /**
     * Gets a CachedDatabaseHandler from the cached handler map, creating it if it does not yet
     * exist. If the existing handler has a different hash than the entry, a new one is created.
     * Note that these handlers are NOT connected (no underlying SQLConnection exists) and are,
     * therefore, NOT the same as DatabaseHandler.getConnectedDatabaseHandler(conn)
     *
     * @param connectionName
     *            the name of the connection
     * @param provider
     *            the database provider
     * @return a cached database handler
     * @throws UserError
     *             Whenever the named connection entry is not found
     * @throws SQLException
     *             if an SQL error occurs
     */
    public static CachedDatabaseHandler getOrCreateDatabaseHandler(String connectionName,
                                                                   DatabaseProvider provider) throws UserError, SQLException {
        final String dialect = provider.getId();
        Pair<String, String> key = new Pair<>(connectionName, dialect);

        // Pair instances differ per call, so the interned string form is used to give all callers
        // with the same name and dialect one shared monitor. Different keys do not block each
        // other.
        synchronized (key.toString().intern()) {
            // The entry hash is recomputed on every call. A changed connection therefore replaces
            // the handler, and a removed connection raises ConnectionEntryNotFound here.
            if (!handlerMap.containsKey(key)
                    || handlerMap.get(key).getEntryHash() != hashEntry(connectionName)) {
                LogService.getRoot()
                        .fine(String.format("Initializing new cached database handler for %s with dialect %s",
                                connectionName, dialect));
                // The provider is resolved again from its id, not taken from the passed instance.
                final CachedDatabaseHandler cachedDbHandler = new CachedDatabaseHandler(
                        connectionName, DatabaseProviderFactory.getProvider(dialect));
                // Replacing the handler drops every list cached by the old one.
                handlerMap.put(key, cachedDbHandler);
                LogService.getRoot()
                        .fine(String.format("Created new cached database handler for %s with dialect %s",
                                connectionName, dialect));
            }
            return handlerMap.get(key);
        }
    }

    private CachedDatabaseHandler(final String conn, final DatabaseProvider prov) throws UserError {
        this.connectionName = conn;
        // This is a snapshot of the connection settings at creation. getOrCreateDatabaseHandler
        // compares against it.
        this.entryHash = hashEntry(conn);
        this.provider = prov;
    }

    /**
     * Null handlers and handlers without a connection are skipped. Close errors are only logged,
     * so they never replace the fetch result or the fetch's own exception.
     */
    private static void closeHandler(final DatabaseHandler databaseHandler) {
        try {
            if (databaseHandler != null && databaseHandler.getConnection() != null) {
                databaseHandler.disconnect();
            }
        } catch (SQLException e) {
            LogService.getRoot().log(Level.WARNING, "DB error closing connection: " + e, e);
        }
    }

    /**
     * @return the connection entry hash
     */
    public int getEntryHash() {
        return entryHash;
    }

    /**
     * Checks whether the provided {@code schema} is part of the existing schema names on the
     * database by attempting a case-insensitive comparison.
     *
     * @param schema
     *            the schema name that may/may not exist
     * @param force
     *            if {@code true}, the schema names are fetched again from the database
     * @return {@code true} if {@code schema} case-insensitively matches a schema found in the
     *         database metadata; {@code false} otherwise
     * @throws SQLException
     *             if reading the existing schema names from the database fails
     * @throws UserError
     *             if the cache is not initialized and cannot be initialized by the
     *             {@link SupplierThrowingSQLException#get}
     */
    public boolean schemaExists(String schema, boolean force) throws SQLException, UserError {
        // Case-insensitive match against the cached list, refetched only when force is set. An
        // empty schema list gives false.
        return getSchemaNames(force).stream().anyMatch(t -> schema.equalsIgnoreCase(t));
    }

    /**
     * Checks whether the provided {@code table} is part of the existing table names of the
     * {@code schema} on the database by attempting a case-insensitive comparison.
     * <p>
     * Note that a {@code schema} could not match an existing schema, but that still does not say
     * that the {@code table} does not exist within any other schema. If uncertain, first use
     * {@link #schemaExists(String, boolean)} and disregard this method call if it fails.
     *
     * @param schema
     *            the schema to look in
     * @param table
     *            the table name that may/may not exist
     * @param force
     *            if {@code true}, the table names are fetched again from the database
     * @return {@code true} if {@code table} case-insensitively matches any table name in the
     *         specified {@code schema}; {@code false} otherwise
     * @throws SQLException
     *             if reading the existing table names of {@code schema} from the database fails
     * @throws UserError
     *             if the cache is not initialized and cannot be initialized by the
     *             {@link SupplierThrowingSQLException#get}
     *
     */
    public boolean tableExists(String schema, String table, boolean force)
            throws SQLException, UserError {
        // Same rule as schemaExists, applied to the table names of one schema.
        return getTableNames(schema, force).stream().anyMatch(t -> table.equalsIgnoreCase(t));
    }

    /**
     * Fetches the schema names for the database from the SQL database, if the cache is
     * uninitialized or {@code force} is {@code true}. The schema names are cached in a list.
     * <p>
     * {@link #refreshCache(AtomicReference, SupplierThrowingSQLException, boolean, boolean)}
     * implements a DCL [double-checked locking] that makes sure that (at most) only one fetch
     * operation is run by the database for each operation with each respective CachedDatabaseHandler,
     * while enforcing a refresh whenever {@code force} is {@code true}. (Safety notice: A
     * long-running fetch may write the result to the AtomicReference delayed even when its
     * successor has finished!)
     *
     * @param force
     *            if {@code true}, a fetch will always be executed, ignoring prior results cached
     *            internally
     * @return the schema names fetched from the database
     * @throws SQLException
     *             thrown by DatabaseProvider#getSchemaNames if an SQL error occurs
     * @throws UserError
     *             thrown by {@link #refreshCache} only if an error happens while establishing a
     *             connection
     * @see #getTableNames
     */
    public List<String> getSchemaNames(boolean force) throws SQLException, UserError {
        return refreshCache(schemaList, dbHandler -> provider.getSchemaNames(dbHandler), force, false);
    }

    /**
     * Fetches the table names from inside the specified schema from the SQL database, if the cache
     * is uninitialized or {@code force} is {@code true}. The table names are cached in a list per
     * schema.
     * <p>
     * {@link #refreshCache(AtomicReference, SupplierThrowingSQLException, boolean, boolean)}
     * implements a DCL [double-checked locking] that makes sure that (at most) only one fetch
     * operation is run by the database for each operation with each respective CachedDatabaseHandler,
     * while enforcing a refresh whenever {@code force} is {@code true}. (Safety notice: A
     * long-running fetch may write the result to the AtomicReference delayed even when its
     * successor has finished!)
     *
     * @param schemaName
     *            the name of the database schema whose table names should be fetched from the
     *            database
     * @param force
     *            if {@code true}, a fetch will always be executed, ignoring prior results cached
     *            internally for this {@code schema}
     * @return the table names fetched from the database
     * @throws SQLException
     *             thrown by {@link DatabaseProvider#getTableNames(DatabaseHandler, String)} if an
     *             SQL error occurs during the query
     * @throws UserError
     *             thrown by {@link #refreshCache} only if an error happens while establishing a
     *             connection
     * @see #refreshCache(AtomicReference, SupplierThrowingSQLException, boolean, boolean)
     */
    public List<String> getTableNames(String schemaName, boolean force)
            throws SQLException, UserError {
        // The per-schema reference is created on first use. refreshCache fills the reference, not
        // the map.
        final Map<String, AtomicReference<List<String>>> tables = tablesPerSchema;
        final AtomicReference<List<String>> tableRef;
        synchronized (tables) {
            tableRef = tables.computeIfAbsent(schemaName, k -> new AtomicReference<>());
        }
        return refreshCache(tableRef,
                dbHandler -> provider.getTableNames(dbHandler, schemaName), force, false);
    }

    /**
     * Fetches the column names and types of {@code table} that is located in {@code schema} from
     * the SQL database, if the cache is uninitialized or {@code force} is {@code true}. The
     * columns are cached in a list per table.
     * <p>
     * {@link #refreshCache(AtomicReference, SupplierThrowingSQLException, boolean, boolean)}
     * implements a DCL [double-checked locking] that makes sure that (at most) only one fetch
     * operation is run by the database for each operation with each respective CachedDatabaseHandler,
     * while enforcing a refresh whenever {@code force} is {@code true}. (Safety notice: A
     * long-running fetch may write the result to the AtomicReference delayed even when its
     * successor has finished!)
     *
     * @param schemaName
     *            the name of the database schema containing the {@code table}
     * @param tableName
     *            the name of the database table whose column names and types should be fetched
     *            from the database
     * @param force
     *            if {@code true}, a fetch will always be executed, ignoring prior results cached
     *            internally for this {@code table}
     * @return the column names and types as {@link Attribute} objects,
     *         from the database metadata
     * @throws SQLException
     *             thrown by DatabaseProvider#getColumnMetaData if an SQL error occurs
     * @throws UserError
     *             thrown by {@link #refreshCache} only if an error happens while establishing a
     *             connection
     * @see #asSchemaAndTableString
     * @see #refreshCache(AtomicReference, SupplierThrowingSQLException, boolean, boolean)
     */
    public List<Attribute> getColumnMetaData(String schemaName, String tableName, boolean force)
            throws SQLException, UserError {
        // For example, schema "s" and table "t" give the key "'s'.'t'".
        final String key = asSchemaAndTableString(schemaName, tableName);
        final Map<String, AtomicReference<List<Attribute>>> columns = columnsPerTable;
        final AtomicReference<List<Attribute>> columnRef;
        synchronized (columns) {
            columnRef = columns.computeIfAbsent(key, k -> new AtomicReference<>());
        }
        return refreshCache(columnRef, dbHandler -> provider.getColumnMetaData(dbHandler, schemaName, tableName), force, false);
    }


    /**
     * Refreshes a single cached result (schema, table lists, and column lists) by re-fetching the
     * data for the given {@code cacheRef} via the given {@code supplierFunc}, if the cache is
     * empty or a refresh is enforced (whenever {@code force} is set to {@code true}).
     * <p>
     * This implements the DCL [double-checked locking], to ensure that there are no wasted
     * "simultaneous supplierFunc calls" from databases running on the same SQL connection (with the
     * same CachedDatabaseHandler), which would happen if we don't use the monitor and DCL.
     * <p>
     * This method first grabs the internal cache (corresponding to {@code cacheRef}). If a cache
     * hit (units of {@code List<T>}), the cached value is returned and no database query or the
     * like happens.
     * <p>
     * If a cache miss (or enforced refresh via {@code force}), enter a monitor block on this
     * handler and re-check for a cache hit (this is to cover cases where another call to
     * {@code getXByY} has already entered the synchronized block and filled in the cache result;
     * see DCL).
     * <p>
     * In case of another cache-miss inside the monitor block, a database query is run by grabbing
     * a DatabaseHandler from {@link #getConnectedDatabaseHandler()}, which is closed afterwards.
     * <p>
     * The request reply fills the location referred to by {@code cacheRef} and returns the
     * {@code List<T>}.
     *
     * @param cacheRef
     *            a reference to a cached {@code List<T>} that is to be set (any current value is
     *            overwritten if a new list is fetched)
     * @param supplierFunc
     *            a function with one {@link DatabaseHandler} argument, and a return type
     *            {@code List<T>}
     * @param force
     *            if {@code false}, only a cache-miss triggers supplierFunc; otherwise, all calls of
     *            refreshCache run supplierFunc regardless of cache state (filling the cache)
     * @param timeout
     *            currently unused
     * @param <T>
     *            the element type of the cached list
     * @return the {@code List<T>} from the cache or as obtained by running {@code supplierFunc}
     *         as side-effect
     * @throws SQLException
     *             thrown by {@code supplierFunc} if an SQL error occurs in {@code supplierFunc.get(...)}
     * @throws UserError
     *             thrown by {@link #getConnectedDatabaseHandler} if an error happens while
     *             establishing a connection
     */
    private <T> List<T> refreshCache(
            final AtomicReference<List<T>> cacheRef,
            final SupplierThrowingSQLException<List<T>> supplierFunc,
            final boolean force,
            final boolean timeout
    ) throws SQLException, UserError {
        Objects.requireNonNull(cacheRef);

        List<T> cache = cacheRef.get();
        // Fast path: when a cached list exists and force is false, no lock is taken and no query
        // runs.
        if (cache == null || force) {
            // The lock is this handler, so fetches for schemas, tables and columns all run one at
            // a time per handler.
            synchronized (this) {
                // DCL -- double-checked locking
                // upstream code could have already filled in the cache while we were waiting for the monitor
                cache = cacheRef.get();
                // Re-read under the lock, because a thread that held the monitor may already have
                // filled the cache. With force set, the fetch runs again anyway.
                if (cache == null || force) {
                    // cache-miss; get elements from database
                    DatabaseHandler dbHandler = getConnectedDatabaseHandler();
                    try {
                        // A new connection
                        List<T> result = supplierFunc.get(dbHandler);
                        // The reference is set only when the supplier returns normally. If it
                        // throws, any earlier cached value stays.
                        cacheRef.set(result);
                        return result;
                    } finally {
                        // The connection is closed whether the fetch succeeded or threw.
                        closeHandler(dbHandler);
                    }
                }
            }
        }
        // upstream code has since filled in the cache; reuse that
        return cache;
    }

    private static String asSchemaAndTableString(String schemaName, String tableName) {
        return String.format("'%s'.'%s'", schemaName, tableName);
    }

    /**
     * Only the table and column caches are dropped. The cached schema list stays.
     */
    public void clearCache() {
        tablesPerSchema = new HashMap<>();
        columnsPerTable = new HashMap<>();
    }

    private DatabaseHandler getConnectedDatabaseHandlerAnyway()
            throws SQLException, OperatorException, IOException {
        // JDBC connection entries are checked before BigQuery configurables.
        if (isDatabaseConnection(connectionName)) {
            return DatabaseHandler.getConnectedDatabaseHandler(
                    DatabaseConnectionService.getConnectionEntry(connectionName)
            );
        } else if (isGoogleCloudConnection(connectionName)) {
            GoogleBigQueryConnection entry = getGoogleCloudEntry(connectionName);
            Pair<Connection, Date> connectionAndExpirationPair = null;
            connectionAndExpirationPair = entry.getConnectionInstanceWithExpiration();
            // Only the connection from the pair is used. Its expiration date is not consulted
            // here.
            return DatabaseHandler.getHandler(connectionAndExpirationPair.getFirst());
        } else {
            throw new ConnectionEntryNotFound(null, connectionName);
        }
    }

    public DatabaseHandler getConnectedDatabaseHandler() throws SQLException, UserError {
        try {
            return getConnectedDatabaseHandlerAnyway();
        } catch (SQLException | UserError e) {
            throw e;
        } catch (OperatorException | IOException e) {
            e.printStackTrace();
            LogService.getRoot().warning(e.getMessage());
            throw new UserError(null, "while_connecting_to_db", DbTools.formatErrorMessage(e));
        }
    }

    /**
     * This lets lambdas that throw the checked SQLException and UserError be passed to
     * refreshCache.
     */
    @FunctionalInterface
    private interface SupplierThrowingSQLException<T> {
        T get(final DatabaseHandler dbHandler) throws SQLException, UserError;
    }

}
