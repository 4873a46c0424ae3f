package com.solrevex.extension.indatabase.db;

import com.google.cloud.bigquery.BigQuery;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.example.Attribute;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryClient;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Cached Connection Provider.
 * <br/>
 * This class keeps a cache of connection providers per connection info and provider type (e.g. Impala).
 */
public class CachedConnectionProvider {

	// dbInformation, bigQuery, and provider are final because we don't allow them to be changed after instantiation.
	// the final fields are safe to be accessed by any thread.
	final ConnectionInformation dbInformation;
	/**
	 * Null for JDBC providers; the BigQuery client is built once per cached provider and reused by
	 * every handler that maps to it.
	 */
	final BigQuery bigQuery;
	final DatabaseProvider provider;

	/** Caches for project, schema, tables, columns. <br/>
	 * Schema and tables need to be present per project/schema, therefore place per project and schema name.
	 * Access to these fields must be synchronized on the {@link #CACHE_LOCK}).*/
	final AtomicReference<List<String>> projectList = new AtomicReference<>();
	/**
	 * Keyed by project name. The empty key holds schemas fetched without a project.
	 */
	final Map<String, AtomicReference<List<String>>> schemaPerProject = new HashMap<>();
	/**
	 * Keyed by asProjectAndSchemaString, e.g. project "p" and schema "s" give "'p'.'s'".
	 */
	final Map<String, AtomicReference<List<String>>> tablesPerSchema = new HashMap<>();
	final Map<String, AtomicReference<List<Attribute>>> columnsPerTable = new HashMap<>();

	/** The global cache of connection providers, keyed by the connection hash */
	private final static Map<Integer, CachedConnectionProvider> handlerMap = new ConcurrentHashMap<>();
	/** This is the lock that guards access to the caches of this provider */
	final Object CACHE_LOCK = new Object();

	/** Multiplication factor for the hash values */
	private final static int HASH_MULTIPLIER = 7;
	/** Offset that is added to the hash value for JDBC Connections */
	private final static int HASH_JDBC_OFFSET = 1;
	/** Offset that is added to the hash value for BigQuery Connections */
	private final static int HASH_BIGQUERY_OFFSET = 4;

	/**
	 * Gets or creates a Database Handler for a jdbc source connection
	 *
	 * @param connectionInformation the connection information to gain access to the connection
	 * @param provider the provider of the database dialect used (e.g. Impala)
	 * @return the cached handler
	 */
	static CachedConnectionProvider getOrCreateJDBCConnection(ConnectionInformation connectionInformation, DatabaseProvider provider) {
		String dialect = provider.getId();
		// The key is only a hash, so two configurations with the same hash share one cached
		// provider and its caches.
		Integer key = getHashValue(getHashForConnectionInformation(connectionInformation), provider, HASH_JDBC_OFFSET);
		CachedConnectionProvider cachedConnectionProvider;
		// Interning makes equal keys lock on the same String object. Creation for one key is
		// therefore serialized, while different keys do not block each other.
		synchronized (key.toString().intern()) {
			if (!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format("Initializing new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
				// No connection is opened here, so creation cannot fail for JDBC.
				CachedConnectionProvider cachedDbHandler = new CachedConnectionProvider(connectionInformation, provider);
				handlerMap.put(key, cachedDbHandler);
				LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
			}
			cachedConnectionProvider = handlerMap.get(key);
		}
		return cachedConnectionProvider;
	}

	/**
	 * Gets or creates a Database Handler for a Google Big Query connection
	 *
	 * @param bigQueryConnection the GoogleServiceConnection information to gain access to the connection
	 * @return the cached handler
	 */
	static CachedConnectionProvider getOrCreateBigQueryConnection(GoogleServiceConnection bigQueryConnection, DatabaseProvider provider) throws UserError {
		String dialect = provider.getId();
		Integer key = getHashValue(getHashForGoogleServiceConnection(bigQueryConnection), provider, HASH_BIGQUERY_OFFSET);
		CachedConnectionProvider cachedConnectionProvider;
		synchronized (key.toString().intern()) {
			if (!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format("Initializing new cached database handler for %s with dialect %s", bigQueryConnection.getName(), dialect));
				// The BigQuery client is created inside the lock. If this throws a UserError,
				// nothing is put into the map and the next call tries again.
				CachedConnectionProvider cachedDbHandler = new CachedConnectionProvider(bigQueryConnection, provider);
				handlerMap.put(key, cachedDbHandler);
				LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", bigQueryConnection.getName(), dialect));
			}
			cachedConnectionProvider = handlerMap.get(key);
		}
		return cachedConnectionProvider;
	}

	private static Integer getHashValue(int entryHash, DatabaseProvider provider, int hashOffset) {
		// Example: an entry hash of 10 and a provider id hash of 5 give (10 + 5) * 7 + 1 = 106 for
		// JDBC and 109 for BigQuery. For the same sum the two kinds of keys differ by 3.
		return (entryHash + provider.getId().hashCode()) * HASH_MULTIPLIER + hashOffset;
	}

	/** Computes a hash for the connection information. */
	private static int getHashForConnectionInformation(ConnectionInformation info) {
		// Parameter values are concatenated in sorted key order, so the order in which keys are
		// stored does not change the hash.
		return Objects.hash(info.getConfiguration().getAllParameterKeys().stream().sorted().map(key -> info.getConfiguration().getValue(key)).reduce((s1, s2) -> s1 + s2), info.getConfiguration().getType(), info.getConfiguration().getId(), info.getConfiguration().getName());
	}

	/** Computes a hash for the Google Service Connection.*/
	private static int getHashForGoogleServiceConnection(GoogleServiceConnection connection) {
		// "ID" is excluded, so connections that differ only in their ID share one cached provider.
		return Objects.hash(connection.getParameters().keySet().stream().filter(k -> !k.equals("ID")).sorted().map(k -> k + "=" + connection.getParameter(k)).toArray());
	}

	/** Constructor for a simple connection other than BigQuery */
	private CachedConnectionProvider(ConnectionInformation dbInformation, DatabaseProvider prov) {
		this.dbInformation = dbInformation;
		this.bigQuery = null;
		this.provider = prov;
		// WE DON'T CREATE THE DB HANDLER HERE, JUST THE INFO
	}

	/** Constructor for a Google Service connection */
	private CachedConnectionProvider(GoogleServiceConnection bigQueryConnection, DatabaseProvider prov) throws UserError {
		this.dbInformation = null;
		GoogleBigQueryClient client = GoogleBigQueryService.INSTANCE.createClient(bigQueryConnection, GoogleBigQueryClient.class);
		this.bigQuery = client.createConnection();
		this.provider = prov;
	}

}
