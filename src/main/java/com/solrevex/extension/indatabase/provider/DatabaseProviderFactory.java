package com.solrevex.extension.indatabase.provider;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryProvider;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NonNull;

/**
 * A factory class to deal with database providers, e.g. registering them and detecting the
 * provider for a connection.
 *
 */
public class DatabaseProviderFactory {

	/**
	 * Only static members are used, so instances are never created.
	 */
	private DatabaseProviderFactory() {
	}

	/**
	 * Describes a registered provider together with its rank and the <code>JDBC URL</code>
	 * prefixes it handles.
	 */
	@Data
	public static final class DatabaseProviderDescriptor implements Comparable<DatabaseProviderDescriptor> {

		private final DatabaseProvider provider;

		/**
		 * Rank, lower rank is checked first during detection.
		 * Rank must be between 0 and 100.
		 */
		private final int rank;
		private final Set<String> jdbcUrlPrefixes;

		/**
		 * Ordering looks only at rank, so descriptors with equal rank compare as equal. Their
		 * relative order then follows the registry map's iteration order, which a HashMap does not
		 * fix.
		 */
		@Override
		public int compareTo(DatabaseProviderDescriptor o) {
			return Integer.compare(this.rank, o.rank);
		}

		/**
		 * Prefixes are kept in the order given, with duplicates dropped. A descriptor with no
		 * prefixes never matches during detection.
		 */
		public DatabaseProviderDescriptor(DatabaseProvider provider, int rank, String... jdbcUrlPrefixes) {

			// Both bounds are inclusive, so 0 and 100 are accepted.
			if (rank < 0 || rank > 100) {
				throw new IllegalArgumentException("Rank must be between 0 and 100.");
			}
			this.provider = provider;
			this.rank = rank;
			this.jdbcUrlPrefixes = new LinkedHashSet<>(Arrays.asList(jdbcUrlPrefixes));
		}
	}

	/**
	 * A registry of installed providers
	 */
	private static Map<String, DatabaseProviderDescriptor> providers = new HashMap<>();

	public static void registerProvider(DatabaseProviderDescriptor desc) {
		// Ids must be unique. Registering a second descriptor with the same id fails instead of
		// replacing the first one.
		if (providers.containsKey(desc.provider.getId())) {
			throw new IllegalArgumentException("Database provider with id '" + desc.provider.getId() + "' is already registered.");
		}
		providers.put(desc.provider.getId(), desc);
		LogService.getRoot().info("Registered database provider: " + desc.getProvider().getClass().getSimpleName());
		providers.put(desc.provider.getId(), desc);
	}

	public static class UnknownSqlDialect extends RuntimeException {

		private static final long serialVersionUID = 9071608049222293145L;

		public UnknownSqlDialect(String message) {
			super(message);
		}

		public UnknownSqlDialect(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Returns the registered database provider with the given id.
	 *
	 * @param id
	 * @return the provider
	 * @throws UnknownSqlDialect if no provider is registered with this id
	 */
	public static DatabaseProvider getProvider(String id) {
		// A null or unregistered id finds no entry and ends in UnknownSqlDialect.
		DatabaseProviderDescriptor res = providers.get(id);
		if (res == null) {
			throw new UnknownSqlDialect("Unkown database provider id: " + id);
		}
		return res.provider;
	}

	/**
	 * Detects the most appropriate database provider based
	 * on a {@link com.solrevex.extension.jdbc.connection.JDBCConnectionHandler JDBC Connection Handler}.
	 * If the connection is not a <code>JDBC</code> connection, the BigQuery provider is returned.
	 *
	 * @param connectionInformation A connection information from the repository.
	 * @return the detected database provider
	 */
	public static DatabaseProvider detectProvider(ConnectionInformation connectionInformation) {
		ConnectionConfiguration configuration = connectionInformation.getConfiguration();
		// Any configuration whose type is not the JDBC handler's type is treated as BigQuery,
		// without further checks.
		if (!(configuration.getType().equals(JDBCConnectionHandler.INSTANCE.getType()))) {
			return GoogleBigQueryProvider.INSTANCE;
		}
		String urlPrefix = getUrlPrefix(configuration);
		LogService.getRoot().finest(() -> String.format("DB Type is: %s", urlPrefix));

		return detectProviderForUrl(urlPrefix);
	}

	/** The provider of the connection that the selector delivers (a JDBC connection). */
	public static DatabaseProvider detectProviderForJDBCConnection(ConnectionInformationSelector selector) throws UserError {
		return detectProvider(selector.getConnection());
	}

	/** A Google service connection is always BigQuery. */
	public static DatabaseProvider detectProviderForBigQueryConnection(GoogleServiceConnection connection) {
		return GoogleBigQueryProvider.INSTANCE;
	}

	/**
	 * The provider of a legacy (predefined) connection: BigQuery for a BigQuery configurable of that name, else by the
	 * URL of the database connection entry.
	 */
	public static DatabaseProvider detectProviderForLegacyConnection(String connectionName) throws UserError {
		ConnectionEntry entry = DatabaseConnectionService.getConnectionEntry(connectionName);
		if (entry == null) {
			GoogleBigQueryConnection bigQuery = GoogleBigQueryConnection.find(connectionName);
			if (bigQuery == null) {
				throw new ConnectionEntryNotFound(null, connectionName);
			}
			return detectProviderForBigQueryConnection(bigQuery.toServiceConnection());
		}
		return detectProviderForUrl(validated(entry.getURL()));
	}

	/**
	 * Providers are tried from lowest rank up, and the first one with a prefix that starts the URL prefix wins. For
	 * example, "jdbc:bigquery:" matches the URL prefix "jdbc:bigquery:". A narrower prefix therefore needs a lower rank
	 * than a broader one that also matches.
	 */
	private static DatabaseProvider detectProviderForUrl(String urlPrefix) {
		return Stream.of(getOrderedProviderIdList())
				.map(providers::get)
				.filter(p -> p.jdbcUrlPrefixes.stream().anyMatch(urlPrefix::startsWith))
				.findFirst()
				.orElseThrow(() -> new UnknownSqlDialect(String.format("Could not find any database provider for URL \"%s\"", urlPrefix)))
				.provider;
	}

	/**
	 * Extracts a prefix out of a connection configuration,
	 * assuming <code>jdbc</code> connection.
	 *
	 * @param configuration
	 * @return Valid <code>JDBC URL</code> prefix.
	 * @throws UnknownSqlDialect if the configuration is not valid
	 */
	private static String getUrlPrefix(ConnectionConfiguration configuration) {
		// The driver parameter takes precedence, and the manual URL is read only when that
		// parameter is null. An empty driver parameter is still used and fails validation.
		return getUrlPrefixFromJdbcDriverParameter(configuration)
				.or(() -> getUrlPrefixFromDbConfigManualUrl(configuration))
				.map(DatabaseProviderFactory::validated)
				.orElseThrow(() -> new UnknownSqlDialect("Cannot determine the database type"));
	}

	/**
	 * Get the URL prefix from the <code>manual_url</code> :
	 * <ul>
	 * <li>Gets the value of <code>db_config.manual_url</code> parameter.
	 * <li>Extracts the prefix, if any. The prefix is the entire string up to the last double slash
	 * </ul>
	 *
	 * @param configuration
	 * @return the extracted prefix. If there is no such prefix, the entire url is returned.
	 * If the URL is <code>null</code> the result is empty.
	 */
	private static Optional<String> getUrlPrefixFromDbConfigManualUrl(ConnectionConfiguration configuration) {
		return Optional.ofNullable(configuration.getValue("db_config.manual_url"))
				.map(it -> it.replaceFirst("(.*)//.*", "$1"));
	}

	/**
	 * Get the URL prefix from the jdbc driver parameter.
	 *
	 * @param configuration
	 * @return the jdbc url prefix, if set
	 */
	private static Optional<String> getUrlPrefixFromJdbcDriverParameter(ConnectionConfiguration configuration) {
		return Optional.ofNullable(configuration.getValue("jdbc_driver.urlprefix"));
	}

	/**
	 * The check is a case-sensitive test for the "jdbc:" start only.
	 */
	private static String validated(@NonNull String value) {
		if (value.startsWith("jdbc:")) {
			return value;
		} else {
			throw new UnknownSqlDialect(String.format("Cannot determine the database type, JDBC URL value is \"%s\".",
					value));
		}
	}

	/**
	 * Returns the ids of all providers registered to this ProviderFactory, ordered by rank.
	 *
	 * @return ids of all providers
	 */
	public static String[] getOrderedProviderIdList() {
		return providers.values().stream()
				.sorted()
				.map(desc -> desc.provider.getId())
				.toArray(String[]::new);
	}

	/**
	 * The registry is cleared, but providers that register from static initializers do not
	 * register again, because those initializers run once per class load.
	 */
	static void reset() {
		providers.clear();
	}
}
