/*
 * Keeps one shared handler per distinct database connection, JDBC or BigQuery, in a static map
 * keyed by an integer built from the connection's settings and the provider id. Each factory
 * method computes that key, locks on it, and creates and stores a handler only when the key is
 * absent. Later calls with equivalent settings therefore get the same instance back. A handler
 * holds either the JDBC connection information or a BigQuery client, plus lists cached per
 * project, schema and table.
 */
package com.solrevex.extension.indatabase.db;

import com.google.cloud.bigquery.BigQuery;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.example.Attribute;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.bigquery.GoogleBigQueryClient;
import com.solrevex.extension.cloud.connectivity.operator.google.bigquery.GoogleBigQueryService;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class CachedConnectionProvider {

	// connection information
	final ConnectionInformation dbInformation;
	/**
	 * Null for JDBC handlers, while dbInformation is null for BigQuery ones, so exactly one of the
	 * two is set, depending on which constructor ran.
	 */
	final BigQuery bigQuery;
	final DatabaseProvider provider;


	// cached DB structures
	final AtomicReference<List<String>> projectList = new AtomicReference<>();
	final Map<String, AtomicReference<List<String>>> schemaPerProject = new HashMap<>();
	final Map<String, AtomicReference<List<String>>> tablesPerSchema = new HashMap<>();
	final Map<String, AtomicReference<List<Attribute>>> columnsPerTable = new HashMap<>();
	private static final Map<Integer, CachedConnectionProvider> handlerMap = new ConcurrentHashMap<>();


	final Object CACHE_LOCK = new Object();

	/**
	 * The two offsets give a JDBC connection and a BigQuery connection different keys even when
	 * their base sums match.
	 */
	private static final int HASH_MULTIPLIER = 7;
	private static final int HASH_JDBC_OFFSET = 1;
	private static final int HASH_BIGQUERY_OFFSET = 4;

	static CachedConnectionProvider getOrCreateJDBCConnection(final ConnectionInformation connectionInformation,
															  final DatabaseProvider provider) {

		String dialect = provider.getId();
		Integer key = getHashValue(getHashForConnectionInformation(connectionInformation), provider, HASH_JDBC_OFFSET);
		// Equal keys intern to the same String instance, so callers with the same key serialize
		// here while other keys don't wait. Because the check and the put both happen under this
		// lock, at most one handler is built per key.
		synchronized (key.toString().intern()) {
			if(!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format("Initializing new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
				CachedConnectionProvider cachedDbHandler = new CachedConnectionProvider(connectionInformation, provider);
				handlerMap.put(key, cachedDbHandler);
				LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", connectionInformation.getConfiguration().getName(), dialect));
			}

			return handlerMap.get(key);
		}
	}

	static CachedConnectionProvider getOrCreateBigQueryConnection(final GoogleServiceConnection bigQueryConnection, final DatabaseProvider provider) throws UserError {
		String dialect = provider.getId();
		Integer key = getHashValue(getHashForGoogleServiceConnection(bigQueryConnection), provider, HASH_BIGQUERY_OFFSET);
		synchronized (key.toString().intern()) {
			if (!handlerMap.containsKey(key)) {
				LogService.getRoot().fine(() -> String.format(
					"Initializing new cached database handler for %s with dialect %s", bigQueryConnection.getName(),
					dialect));
				// If building the client throws UserError, nothing is put, and the next call for
				// this key tries again.
				CachedConnectionProvider cachedDbHandler = new CachedConnectionProvider(bigQueryConnection, provider);
				handlerMap.put(key, cachedDbHandler);
                LogService.getRoot().fine(() -> String.format("Created new cached database handler for %s with dialect %s", bigQueryConnection.getName(), dialect));
			}
			return handlerMap.get(key);
		}
	}

	private static Integer getHashValue(final int entryHash, final DatabaseProvider provider, final int hashOffset) {
		// Example: an entry hash of 10 and a provider id hash of 5 give (10+5)*7+1 = 106 for JDBC
		// and 109 for BigQuery. Int arithmetic wraps on overflow.
		return (entryHash + provider.getId().hashCode()) * HASH_MULTIPLIER + hashOffset;
	}

	/**
	 * Create a hash based on the configuration fields for a JDBC connection.
	 *
	 * @param info ConnectionInformation for a JDBC connection
	 * @return Hash of configuration-relevant fields in the given connectionInformation object
	 */
	private static int getHashForConnectionInformation(final ConnectionInformation info) {
		// Sorting the keys fixes the order in which the values are concatenated. The reduce yields
		// an Optional, which is empty when there are no keys, and it is hashed together with the
		// configuration's type, id and name.
		return Objects.hash(info.getConfiguration().getAllParameterKeys().stream()
				.sorted()
				.map(key -> info.getConfiguration().getValue(key))
				.reduce((s1, s2) -> s1 + s2),
				info.getConfiguration().getType(),
				info.getConfiguration().getId(),
				info.getConfiguration().getName());
	}


	/**
	 * Create a hash based on the configuration fields for a Google Service connection.
	 *
	 * @param connection GoogleServiceConnection to BigQuery.
	 * @return Hash of service-relevant fields in the given connection object.
	 */
	private static int getHashForGoogleServiceConnection(final GoogleServiceConnection connection) {
		// The ID parameter is left out and the keys are sorted. Two connections whose other
		// parameters match thus hash alike whatever the map order. The Object array becomes the
		// varargs array, so each "k=v" string is hashed as its own element.
		return Objects.hash(connection.getParameters().keySet().stream()
				.filter(k -> !k.equals("ID"))
				.sorted()
				.map(k -> k + "=" + connection.getParameter(k))
				.toArray());
	}

	private CachedConnectionProvider(final ConnectionInformation dbInformation, final DatabaseProvider prov) {
		this.dbInformation = dbInformation;
		this.bigQuery = null;
		this.provider = prov;
	}

	private CachedConnectionProvider(final GoogleServiceConnection bigQueryConnection,
									 final DatabaseProvider prov) throws UserError {
		this.dbInformation = null;
		final GoogleBigQueryClient client = (GoogleBigQueryClient) GoogleBigQueryService.INSTANCE.createClient(
				bigQueryConnection, GoogleBigQueryClient.class);
		this.bigQuery = client.createConnection(null);
		this.provider = prov;
	}

	

}
