/*
 * Supplies values for a connection's injectable parameters from the vault stored on the server
 * behind its repository. injectValues resolves a server client and builds a git location for the
 * connection file. It loads that file's vault entries and keeps only the requested keys that have
 * values. validate accepts only connections held in a VersionedServerRepository. Users cannot
 * configure the handler.
 */
package com.solrevex.extension.remote.repository.remote;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.handler.BaseValueProviderHandler;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.operator.Operator;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.RemoteVaultEntry;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Behaves like a local SolreVex Vault, but loads its values from SolreVex AI Hub.
 */
public final class VaultValueProviderHandler extends BaseValueProviderHandler {

	/**
	 * The instance is created once, eagerly, and the private constructor keeps it the only one.
	 */
	private static final VaultValueProviderHandler INSTANCE = new VaultValueProviderHandler();

	public static final String TYPE = "remote_repository:solrevex_vault";

	public static VaultValueProviderHandler getInstance() {
		return INSTANCE;
	}

	private VaultValueProviderHandler() {
		super(TYPE);
	}

	@Override
	public Map<String, String> injectValues(ValueProvider vp, Map<String, String> injectables, Operator operator,
											ConnectionInformation connection) {
		// Nothing was requested, so the server is not contacted.
		if (injectables == null || injectables.isEmpty()) {
			return Collections.emptyMap();
		}
		// The insertion order follows the order of the entries the server returns.
		Map<String, String> result = new LinkedHashMap<>();
		try {
			Repository repository = connection.getRepository();
			if (!(repository instanceof VersionedServerRepository)) {
				LogService.getRoot().log(Level.WARNING, "Cannot use SolreVex AI Hub Source, connection is not stored in an AI Hub repository.");
				return Collections.emptyMap();
			}
			VersionedServerRepository versionedRepo = (VersionedServerRepository) repository;
			BaseServerClient client = RMServerClientProvider.INSTANCE.getClient(versionedRepo.getRMServerConfiguration());
			String repositoryLocation = "git://" + VersionedRepositoryUtils.INSTANCE.getGitRepoName(versionedRepo.getGitUrl().toString(), false)
					+ "/Connections/"
					+ connection.getConfiguration().getName() + ".conninfo";
			RemoteVaultEntry[] vaultInfo = client.loadVaultInfo(repositoryLocation);
			for (RemoteVaultEntry info : vaultInfo) {
				// Keys are matched as group plus dot plus name. For example, group db with name
				// password gives "db.password", which must appear in injectables and have a
				// non-null value.
				String fullyQualifiedName = info.getParameter().getKey().getGroup() + "." + info.getParameter().getName();
				if (injectables.containsKey(fullyQualifiedName) && info.getValue() != null) {
					result.put(fullyQualifiedName, info.getValue());
				}
			}
		} catch (RepositoryException | IOException e) {
			// Load failures are logged, not thrown, so the caller gets whatever result holds.
			LogService.getRoot().log(Level.WARNING, "Retrieving values from SolreVex AI Hub Source failed.", e);
		}

		return result;
	}

	@Override
	public boolean isConfigurable() {
		// The values come only from the server, so there is nothing to set locally.
		return false;
	}

	@Override
	public ValidationResult validate(ValueProvider object, ConnectionInformation information) {
		if (object == null || information == null) {
			// Missing input counts as nullable, not as a failure.
			return ValidationResult.nullable();
		} else if (!(information.getRepository() instanceof VersionedServerRepository)) {
			// The connection is not in a server-backed repository, so the vault has nowhere to
			// load from.
			return ValidationResult.failure("validation.solrevex_vault_local", Collections.emptyMap());
		} else {
			return ValidationResult.success("validation.success");
		}
	}
}
