package com.solrevex.extension.remote.repository.remote.client;

import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.model.InstanceData;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * A simple {@link BaseServerClient} factory.
 *
 * The instance version is checked and the highest registered {@link BaseServerClient} below or equal to the instance version is selected.
 * If none is found, {@link ServerClient_10_0_0} is used as a fallback.
 *
 */
public enum RMServerClientProvider {

	/**
	 * Single shared instance. The factory map itself is static.
	 */
	INSTANCE;

	public static final String SNAPSHOT = "SNAPSHOT";
	public static final VersionNumber SOLREVEX_X_VERSION = new VersionNumber(10, 0, 0, SNAPSHOT);


	/**
	 * TreeMap keeps versions in ascending order, and getClient relies on that to stop at the first
	 * version above the server's. The synchronized wrapper guards single put, remove and get
	 * calls.
	 */
	private static final Map<VersionNumber, Function<SolreVexServerConfiguration, BaseServerClient>> versionedClientsFactoryMap =
			Collections.synchronizedSortedMap(new TreeMap<>());

	static {
		// Always register the baseline client, so at least one real entry exists for the version
		// search.
		registerServerClient(SOLREVEX_X_VERSION, ServerClient_10_0_0::new);
	}

	/**
	 * Registers a new {@link BaseServerClient} with the given version number and its corresponding factory function.
	 *
	 * @param versionNumber	the version number of the corresponding {@link BaseServerClient} is to register
	 * @param function		the corresponding factory function returning a client for a given {@link SolreVexServerConfiguration}
	 */
	public static void registerServerClient(VersionNumber versionNumber, Function<SolreVexServerConfiguration, BaseServerClient> function) {
		// Registering an already present version replaces its previous factory.
		versionedClientsFactoryMap.put(versionNumber, function);
	}

	/**
	 * Unregisters a {@link BaseServerClient} with the given version number from this factory.
	 *
	 * @param versionNumber the version number of the corresponding {@link BaseServerClient}
	 */
	public static void unregisterServerClient(VersionNumber versionNumber) {
		versionedClientsFactoryMap.remove(versionNumber);
	}

	/**
	 * Creates a new {@link BaseServerClient} for the given {@link SolreVexServerConfiguration}.
	 *
	 * @param configuration the configuration used to create the client
	 * @return	the BaseServerClient
	 * @throws IOException			if an exception occurs during the creation of the {@link BaseServerClient}
	 * @throws RepositoryException	if an exception occurs during the creation of the {@link BaseServerClient}
	 */
	public BaseServerClient getClient(SolreVexServerConfiguration configuration) throws IOException, RepositoryException {
		if (configuration == null) {
			return null;
		}
		// Fetches the server's instance data first, because the client choice depends on the
		// reported server version.
		InstanceData instanceData = ServerClient.loadInstanceData(configuration);
		return getClient(configuration, instanceData);
	}

	/**
	 * Creates a new {@link BaseServerClient} for the given {@link SolreVexServerConfiguration} and {@link InstanceData}.
	 *
	 * @param configuration	the configuration used to create the client
	 * @param instanceData	the corresponding instance data
	 * @return	the BaseServerClient
	 */
	public BaseServerClient getClient(SolreVexServerConfiguration configuration, InstanceData instanceData) {
		if (configuration == null || instanceData == null) {
			return null;
		}
		BaseServerClient baseServerClient;
		VersionNumber versionNumber = instanceData.getServerVersion();

		// If the server version is null or below every registered key, this stays 0.0.0. That is
		// not a key unless registered, so getOrDefault falls back to ServerClient_10_0_0.
		VersionNumber bestMatch = new VersionNumber(0, 0, 0);
		if (versionNumber != null) {
			synchronized (versionedClientsFactoryMap) {
			for (VersionNumber clientVersion : versionedClientsFactoryMap.keySet()) {
				// Keys are ascending, so the first one above the server version ends the search.
				// An equal version still matches. For example, with 10.0.0-SNAPSHOT and 10.3.0
				// registered, a 10.2.1 server gets the 10.0.0 factory.
				if (clientVersion.isAbove(versionNumber)) {
					break;
				}
				bestMatch = clientVersion;
			}
			}
		}
		baseServerClient = versionedClientsFactoryMap.getOrDefault(bestMatch, ServerClient_10_0_0::new).apply(configuration);

		// The client receives the same instance data that drove the choice.
		baseServerClient.setInstanceData(instanceData);
		return baseServerClient;
	}
}
