/*
 * Wraps an Azure Data Lake Storage client built from the tenant id, account name, client id and
 * client key parameters. createConnection stores the client, and getFiles and checkIfParentExists
 * use it, returning an empty list or false until one exists. Folder listings are cached one folder
 * at a time; LOCK guards the cache and clearCache resets it. The test action builds its own
 * client, so testing does not touch the stored client or the cache.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.Core;
import com.microsoft.azure.datalake.store.DirectoryEntry;
import com.microsoft.azure.datalake.store.DirectoryEntryType;
import com.microsoft.azure.datalake.store.OperationResponse;
import com.microsoft.azure.datalake.store.RequestOptions;
import com.microsoft.azure.datalake.store.oauth2.AccessTokenProvider;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;
import com.microsoft.azure.datalake.store.retrypolicies.NoRetryPolicy;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the connection to Azure Data Lake Storage.
 */
public class AzureDataLakeConnection extends ConnectionAdapter {

	/** The URL prefix for an authentication key endpoint. */
	private static final String AUTH_TOKEN_ENDPOINT_PREFIX = "https://login.microsoftonline.com/";

	/** The URL suffix for an authentication key endpoint. */
	private static final String AUTH_TOKEN_ENDPOINT_SUFFIX = "/oauth2/token";

	/**
	 * Set only by createConnection; while null, getFiles returns an empty list and
	 * checkIfParentExists returns false.
	 */
	private ADLStoreClient client;
	/**
	 * Single-entry cache holding the listing of lastFolderName; both fields are read and reset
	 * together under LOCK.
	 */
	private List<AzureDataLakeFile> listOfLastFiles;
	private String lastFolderName;
	private TestConfigurableAction testAction;
	private final Object LOCK = new Object();

	/**
	 * The constructor for an {@link AzureDataLakeConnection}. Configures the test action.
	 */
	public AzureDataLakeConnection() {
		super();
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;
				try {
					// Uses a fresh client built from the current parameters rather than the stored
					// one.
					ADLStoreClient testClient = createConnectionInstance();

					RequestOptions opts = new RequestOptions();
					// Allows a single attempt, so an unreachable account fails at once instead of
					// being retried.
					opts.retryPolicy = new NoRetryPolicy();
					OperationResponse resp = new OperationResponse();

					String dummyFolderPath = "/testfolder";
					Core.checkAccess(dummyFolderPath, "r-x", testClient, opts, resp);
					String responseText;
					if (!resp.successful) {
						// A 401, 403 or 404 still counts as a successful test, and a successful
						// check counts as well. Any other failed response is turned into an
						// IOException and reported as a failure.
						if (resp.httpResponseCode == 401 || resp.httpResponseCode == 403
								|| resp.httpResponseCode == 404) {
							responseText = "negative (expected), http response code was " + resp.httpResponseCode;
						} else {
							throw testClient.getExceptionFromResponse(resp, "Error checking access for "
									+ dummyFolderPath);
						}
					} else {
						responseText = "positive";
					}

					LogService.getRoot().finer(String.format("Checking for a dummy folder as a test: result was %s.", responseText));
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.azure.datalakestorage.test_connection.success.label");
				} catch (IOException e) {
					result = ActionResult.Result.FAILURE;
					// Adds the cause's message after a space only when a cause with a message
					// exists; otherwise nothing is appended.
					String causeMessage = e.getCause() != null && e.getCause().getMessage() != null ? " "
							+ e.getCause().getMessage() : "";

					message = I18N.getGUIMessage(
							"configurable.action.azure.datalakestorage.test_connection.failure.label",
							e.getMessage() + causeMessage);
				}

				return new SimpleActionResult(message, result);
			}
		};
	}

	@Override
	public void cleanUp() {
		clearCache();
	}

	@Override
	public void clearCache() {
		// getFiles never fills the cache without a client, so the reset is only needed once
		// connected.
		if (isConnected()) {
			synchronized (LOCK) {
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	/**
	 * Returns whether the connection to Azure Data Lake Storage was established.
	 *
	 * @return whether the connection to Azure Data Lake Storage was established.
	 */
	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Creates the connection and stores it.
	 *
	 * @return the instance
	 */
	public ADLStoreClient createConnection() {
		// Replaces any earlier client without resetting the listing cache, so callers clear it
		// themselves, as the file system view does after connecting.
		client = createConnectionInstance();
		return client;
	}

	/**
	 * Creates an instance for a connection.
	 */
	private ADLStoreClient createConnectionInstance() {
		String tenantId = getParameter("tenant_id");
		String accountFqdn = getParameter("account_fqdn");
		String clientId = getParameter("client_id");
		String clientKey = getParameter("client_key");

		// The tenant id sits between the fixed prefix and suffix to form the OAuth2 token endpoint
		// used for client-credentials sign-in.
		AccessTokenProvider prov = new ClientCredsTokenProvider(AUTH_TOKEN_ENDPOINT_PREFIX + tenantId
				+ AUTH_TOKEN_ENDPOINT_SUFFIX, clientId, clientKey);
		return ADLStoreClient.createClient(accountFqdn, prov);
	}

	/**
	 * Returns the files of the given folder, reusing the cached list if that folder was listed last.
	 *
	 * @param path folder to get files from
	 * @return List of files
	 * @throws IllegalArgumentException If the path is null.
	 */
	public List<AzureDataLakeFile> getFiles(String path) throws IOException {
		if (!isConnected()) {
			return Collections.emptyList();
		}

		if (path == null) {
			throw new IllegalArgumentException("path must not be null!");
		}

		// An empty path means the root, so "" and "/" share one cache entry.
		if (path.isEmpty()) {
			path = AzureDataLakeFile.getDelimiter();
		}

		synchronized (LOCK) {

			// Returns the cached list itself, not a copy. A repeated call for "/docs" gets the
			// same list until clearCache runs or another folder is listed.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}

			List<AzureDataLakeFile> files = new LinkedList<>();

			for (DirectoryEntry entry : client.enumerateDirectory(path)) {
				AzureDataLakeFile file = new AzureDataLakeFile(entry.fullName,
						entry.type == DirectoryEntryType.DIRECTORY);

				file.setLastModified(entry.lastModifiedTime.getTime());

				// Size is recorded only for files; directories get just a modification time.
				if (entry.type != DirectoryEntryType.DIRECTORY) {
					file.setSizeInBytes(entry.length);
				}

				files.add(file);
			}

			// The cache changes only after the whole enumeration succeeds, so an IOException
			// leaves the previous entry in place.
			lastFolderName = path;
			listOfLastFiles = files;
			return files;
		}
	}

	/**
	 * Strips a trailing delimiter from the entry's full name and cuts at the last delimiter. For
	 * example, "/a/b/" gives "/a/b" and then the parent "/a", while "/a" gives "", which is read
	 * as the root "/". A missing entry or an IOException yields false.
	 */
	public boolean checkIfParentExists(String path) {
		if (!isConnected() || path == null || "".equals(path.trim())) {
			return false;
		}
		synchronized (LOCK) {
			// The root has no parent
			if (path.equals(AzureDataLakeFile.getDelimiter())) {
				return false;
			}

			try {
				// This file entry can exist or not, we don't know
				DirectoryEntry dir = client.getDirectoryEntry(path);

				if (dir == null) {
					return false;
				}

				String dirPath = getFolderName(dir.fullName);

				String parentPath = dirPath.substring(0, dirPath.lastIndexOf(AzureDataLakeFile.getDelimiter()));
				DirectoryEntry parent = client.getDirectoryEntry(parentPath.isEmpty()
						? AzureDataLakeFile.getDelimiter() : parentPath);

				// This entry should not be null
				if (parent == null) {
					return false;
				}
				return client.checkExists(parent.fullName);
			} catch (IOException e) {
				return false;
			}
		}
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return null;
	}

	@Override
	public String getTypeId() {
		return "cloud-azure-datalakestorage";
	}

	/**
	 * Removes one trailing delimiter: "/a/b/" becomes "/a/b" and "/" becomes "".
	 */
	public String getFolderName(String name) {
		if (name.endsWith(AzureDataLakeFile.getDelimiter())) {
			name = name.substring(0, name.lastIndexOf(AzureDataLakeFile.getDelimiter()));
		}
		return name;
	}

}
