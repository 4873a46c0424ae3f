package com.solrevex.extension.indatabase.provider;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryProvider;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Data;

/**
 * A factory that determines the {@link DatabaseProvider}
 * to use based on the JDBC driver connection information.
 *
 * <p>Additional SQL dialects might be supported through registration with the
 * {@link #registerProvider(DatabaseProviderDescriptor)} method.
 *
 */
public class DatabaseProviderFactory {

	/**
	 * Static holder only; providers are registered through registerProvider, never by
	 * instantiating the factory.
	 */
	private DatabaseProviderFactory() {
		// do not invoke
	}

	/**
	 * Ordering uses rank alone, so two descriptors with the same rank compare as equal.
	 */
	@Data
	public static final class DatabaseProviderDescriptor implements Comparable<DatabaseProviderDescriptor> {
		private final DatabaseProvider provider;
		private final int rank; // Lower rankings have higher priority
		private final Set<String> jdbcUrlPrefixes;

		@Override
		public int compareTo(DatabaseProviderDescriptor o) {
			return Integer.compare(rank, o.rank);
		}

		public DatabaseProviderDescriptor(DatabaseProvider provider, int rank, String... jdbcUrlPrefixes) {
			// Rank must lie in 0..100 inclusive; BigQuery registers with 50. Prefixes keep their
			// given order, and duplicates collapse into one entry.
			if (rank < 0 || rank > 100) {
				throw new IllegalArgumentException("Rank must be between 0 and 100.");
			}
			this.provider = provider;
			this.rank = rank;
			this.jdbcUrlPrefixes = new LinkedHashSet<>(Arrays.asList(jdbcUrlPrefixes));
		}

	}

	/**
	 * Keyed by provider id. The map's iteration order has no meaning; only
	 * getOrderedProviderIdList imposes an order.
	 */
	private static Map<String, DatabaseProviderDescriptor> providers = new HashMap<>();

	public static void registerProvider(DatabaseProviderDescriptor desc) {
		// A second provider with an id that is already present is rejected rather than replacing
		// the first.
		if (providers.containsKey(desc.provider.getId())) {
			throw new IllegalArgumentException(
					"Database provider with id '" + desc.provider.getId() + "' is already registered.");
		}
		providers.put(desc.provider.getId(), desc);
		LogService.getRoot().info("Registered database provider: " + desc.getProvider().getClass().getSimpleName());
		providers.put(desc.provider.getId(), desc);
	}



	/**
	 * An exception that indicates a failure during the detection of the SQL dialect.
	 */
	public static class UnknownSqlDialect extends RuntimeException {

		private static final long serialVersionUID = 9071608049222293145L;

		/**
		 * @param message The detail message, saved for later retrieval by the method
		 *                  {@link #getMessage()}.
		 */
		public UnknownSqlDialect(String message) {
			super(message);
		}

		/**
		 * @param message The detail message, saved for later retrieval by the method
		 *                  {@link #getMessage()}.
		 * @param cause   The cause, saved for later retrieval by the method
		 *                  {@link #getCause()}.
		 */
		public UnknownSqlDialect(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Get a provider by its id.
	 *
	 * @param id
	 * 		a non-empty String
	 * @return A non-null {@code DatabaseProvider} instance
	 * @throws UnknownSqlDialect
	 * 		if id is unkown
	 */
	public static DatabaseProvider getProvider(String id) {
		DatabaseProviderDescriptor res = providers.get(id);
		if (res == null) {
			throw new UnknownSqlDialect("Unkown database provider id: " + id);
		}
		return res.provider;
	}

	/**
	 * Detects the {@link DatabaseProvider} that should be used for the given connection.
	 * Non-JDBC connections are handled by the BigQuery provider.
	 *
	 * @param connectionInformation
	 * 		a SolreVex Studio connection configuration with information about the database
	 * @return A non-null {@code DatabaseProvider} instance
	 * @throws UnknownSqlDialect
	 * 		if connectionInformation is unkown
	 */
	public static DatabaseProvider detectProvider(ConnectionInformation connectionInformation) {

		// Any configuration whose type differs from the JDBC handler's type goes straight to
		// BigQuery, without looking at a URL.
		if (!connectionInformation.getConfiguration().getType().equals(JDBCConnectionHandler.INSTANCE.getType())) {
			return GoogleBigQueryProvider.INSTANCE;
		}

		String dbSystem = connectionInformation.getConfiguration().getValue("jdbc_driver.urlprefix");
		// A missing value, or one not starting with "jdbc:", cannot be matched against any
		// registered prefix.
		if (dbSystem == null || !dbSystem.startsWith("jdbc:")) {
			throw new UnknownSqlDialect(
					String.format("Cannot determine the database type, JDBC URL value is \"%s\".", dbSystem));
		}

		LogService.getRoot().finest(() -> String.format("DB Type is: %s", dbSystem));

		// Providers are tried from the lowest rank up, and the first one with a prefix that starts
		// the URL wins. For example, "jdbc:bigquery:" at rank 50 loses to any lower-ranked
		// provider whose prefix also matches.
		return Stream.of(getOrderedProviderIdList()).map(id -> providers.get(id))
				.filter(p -> p.jdbcUrlPrefixes.stream().anyMatch(dbSystem::startsWith))
				.findFirst()
				.orElseThrow(() -> new UnknownSqlDialect(
						String.format("Could not find any database provider for URL \"%s\"", dbSystem)))
				.provider;
	}

	/**
	 * Ids sorted by ascending rank; ties keep the map's unspecified iteration order.
	 */
	public static String[] getOrderedProviderIdList() {
		return providers.values().stream().sorted().map(desc -> desc.provider.getId()).toArray(String[]::new);
	}

}
