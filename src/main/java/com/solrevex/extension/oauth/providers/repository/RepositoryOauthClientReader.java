package com.solrevex.extension.oauth.providers.repository;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.oauth.client.OauthClient;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryTools;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads OAuth client connections from repository entries. Only connections whose
 * configuration is of type {@code oauth_providers:oauth_client} are collected, and their
 * configuration is extracted from the stored connection data.
 */
public final class RepositoryOauthClientReader {

	private static final String OAUTH_CLIENT_TYPE = "oauth_providers:oauth_client";

	/**
	 * Builds the identifier given to each OauthClient. A missing location gives "", and a missing
	 * or empty repository name gives the bare path. Otherwise the result is "//" + name + path
	 * with no separator added, e.g. repository "Local" and path "/a/b" give "//Local/a/b".
	 */
	private static final RepositoryPathResolver DEFAULT_PATH_RESOLVER = entry -> {
		RepositoryLocation location = entry.getLocation();
		if (location == null) {
			return "";
		}
		String repositoryName = location.getRepositoryName();
		String path = location.getPath();
		if (repositoryName == null || repositoryName.isEmpty()) {
			return path;
		}
		return "//" + repositoryName + path;
	};

	private final RepositoryPathResolver pathResolver;
	private final Supplier<List<Repository>> repositoriesSupplier;
	private final Function<Repository, List<ConnectionEntry>> connectionsFunction;

	public RepositoryOauthClientReader() {
		this(DEFAULT_PATH_RESOLVER);
	}

	public RepositoryOauthClientReader(RepositoryPathResolver pathResolver) {
		// The supplier runs on every scan, so the repository list is read anew each time.
		this(pathResolver,
				() -> RepositoryManager.getInstance(null).getRepositories(),
				repo -> {
					// A repository whose connections cannot be listed contributes nothing, and the
					// scan of the other repositories goes on.
					try {
						return RepositoryTools.getConnections(repo);
					} catch (RepositoryException e) {
						LogService.getRoot().fine("Failed to read connections for repository "
								+ repo.getName() + ": " + e.getMessage());
						return List.of();
					}
				});
	}

	/**
	 * Lets code in this package replace the repository list and the per-repository connection
	 * lookup.
	 */
	RepositoryOauthClientReader(RepositoryPathResolver pathResolver,
								Supplier<List<Repository>> repositoriesSupplier,
								Function<Repository, List<ConnectionEntry>> connectionsFunction) {
		this.pathResolver = pathResolver;
		this.repositoriesSupplier = repositoriesSupplier;
		this.connectionsFunction = connectionsFunction;
	}

	/**
	 * Collects all OAuth client connections across all repositories.
	 *
	 * @return map of provider type to list of OAuth client instances
	 */
	public Map<String, List<OauthClient>> getOAuthProviders() {
		return collectOAuthProviders(null, ScanMode.ALL_REPOS_PERMISSIVE);
	}

	/**
	 * Collects all OAuth client connections from the given repository only.
	 *
	 * @param repositoryName name of the repository to read from
	 * @return map of provider type to list of OAuth client instances
	 */
	public Map<String, List<OauthClient>> getOAuthProviders(String repositoryName) {
		// Unlike the no-argument variant, this skips entries with no declared connection type. A
		// null name still scans every repository.
		return collectOAuthProviders(repositoryName, ScanMode.REPO_SCOPED_OAUTH_ONLY);
	}

	private Map<String, List<OauthClient>> collectOAuthProviders(String repositoryName, ScanMode scanMode) {
		// Keeps provider types in first-seen order and each list in repository and entry order.
		Map<String, List<OauthClient>> result = new LinkedHashMap<>();
		List<Repository> repositories = repositoriesSupplier.get();
		for (Repository repo : repositories) {
			if (!matchesRepository(repo, repositoryName)) {
				continue;
			}
			List<ConnectionEntry> entries = connectionsFunction.apply(repo);
			for (ConnectionEntry entry : entries) {
				// The type declared on the entry is checked first, so data of other connection
				// types is never retrieved.
				if (!shouldReadEntry(entry, scanMode)) {
					continue;
				}
				ConnectionConfiguration config = getConfigurationFromConnectionData(entry);
				// The type is checked again after loading because entries without a declared type
				// get here in permissive mode. A null configuration from a failed retrieval is
				// also dropped here.
				if (!isOauthClientConfiguration(config)) {
					continue;
				}
				String type = config.getValue("basic.provider_type");
				if (type == null) {
					LogService.getRoot().fine("OAuth client connection '" + entry.getName()
							+ "' has no provider type configured, skipping");
					continue;
				}
				result.computeIfAbsent(type, unused -> new ArrayList<>())
						.add(new OauthClient(pathResolver.resolve(entry), config));
			}
		}
		return result;
	}

	/**
	 * Retrieves the {@link ConnectionConfiguration} from a connection entry by
	 * extracting it from the stored connection information.
	 *
	 * @param entry the connection entry to read
	 * @return the configuration extracted from the entry, or null if unavailable or of wrong type
	 */
	private ConnectionConfiguration getConfigurationFromConnectionData(ConnectionEntry entry) {
		try {
			IOObject data = entry.retrieveData(null);
			if (!(data instanceof ConnectionInformationContainerIOObject container)) {
				return null;
			}
			return container.getConnectionInformation().getConfiguration();
		} catch (RepositoryException e) {
			LogService.getRoot().fine("Failed to retrieve connection data for entry " + entry.getName()
					+ ": " + e.getMessage());
			return null;
		}
	}

	private boolean isOauthClientConfiguration(ConnectionConfiguration config) {
		return config != null && OAUTH_CLIENT_TYPE.equals(config.getType());
	}

	private boolean matchesRepository(Repository repo, String repositoryName) {
		return repositoryName == null || Objects.equals(repositoryName, repo.getName());
	}

	private enum ScanMode {
		ALL_REPOS_PERMISSIVE(true),
		REPO_SCOPED_OAUTH_ONLY(false);

		private final boolean includeUnknownTypes;

		ScanMode(boolean includeUnknownTypes) {
			this.includeUnknownTypes = includeUnknownTypes;
		}

		boolean includeUnknownTypes() {
			return includeUnknownTypes;
		}
	}

	/**
	 * A declared type decides on its own. Only an undeclared type falls back to the scan mode.
	 */
	private boolean shouldReadEntry(ConnectionEntry entry, ScanMode scanMode) {
		String connectionType = entry.getConnectionType();
		if (connectionType != null) {
			return OAUTH_CLIENT_TYPE.equals(connectionType);
		}
		return scanMode.includeUnknownTypes();
	}

}
