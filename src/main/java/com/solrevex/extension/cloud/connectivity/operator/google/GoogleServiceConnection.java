package com.solrevex.extension.cloud.connectivity.operator.google;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleOAuth;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageFile;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Google Storage connection implementation.
 */
public class GoogleServiceConnection extends ConnectionAdapter implements GoogleProjectCredentialProvider {

	private Storage client;
	private List<GoogleStorageFile> listOfBuckets;
	private List<GoogleStorageFile> listOfLastFiles;
	private String lastFolderName;

	private TestConfigurableAction testAction;

	// required for threadsafe operations on caches (listOfBuckets, listOfLastFiles and afferent)
	private final Object LOCK = new Object();

	public GoogleServiceConnection() {
		// Builds its own client and leaves the client field unchanged, so a test does not replace
		// the live connection. Holding LOCK keeps it from running at the same time as cache
		// updates.
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {

				//lock the UI and do not modify the cache at the same time
				synchronized (LOCK) {
					ActionResult.Result r;
					String msg;
					try {
						Storage testClient = null;
						testClient = createConnectionInstance();

						// just fetch the list of buckets
						testClient.list().iterateAll();

						r = ActionResult.Result.SUCCESS;
						msg = I18N.getGUIMessage("configurable.action.google.test_connection.success.label");
					} catch (StorageException | UserError e) {
						r = ActionResult.Result.FAILURE;
						msg = I18N.getGUIMessage("configurable.action.google.test_connection.failure.label", e.getMessage());
					}
					return new SimpleActionResult(msg, r);
				}
			}
		};

		clearCache();
	}

	@Override
	public void clearCache() {
		// Caches are reset only while a client exists.
		if (isConnected()) {
			synchronized (LOCK) {
				listOfBuckets = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	@Override
	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Each call replaces the client but leaves the cached listings in place.
	 */
	@Override
	public Storage createConnection() throws UserError {
		client = createConnectionInstance();
		return client;
	}

	private GoogleCredentials acquireCredentialsFromAccessToken(String accessToken) throws IOException {
		return GoogleOAuth.getCredential(accessToken);
	}

	private GoogleCredentials acquireCredentialsFromJson(final String jsonContent) throws IOException {
		return GoogleCredentials.fromStream(new ByteArrayInputStream(jsonContent.getBytes(StandardCharsets.UTF_8)))
				.createScoped(getSupportedServices().stream().map(GoogleService::getAccessScope).collect(Collectors.toList()));
	}

	@Override
	public String getProjectId() {
		return getParameter(GoogleServiceConnectionConfigurator.PARAMETER_PROJECT_ID);
	}

	/** The service account's credentials (scoped to the supported services), else the signed-in user's. */
	@Override
	public GoogleCredentials acquireCredentials() throws UserError {
		try {
			if (Boolean.valueOf(getParameter(GoogleServiceConnectionConfigurator.PARAMETER_USE_SERVICE_ACCOUNT))) {
				return acquireCredentialsFromJson(getParameter(GoogleServiceConnectionConfigurator.PARAMETER_PRIVATE_KEY_FILE_CONTENT));
			}
			return acquireCredentialsFromAccessToken(getParameter(GoogleServiceConnectionConfigurator.PARAMETER_ACCESS_TOKEN));
		} catch (IOException e) {
			throw new UserError(null, e, "google.authentication");
		}
	}

	/** The registered services that the connection's "services" value names (all registered ones where it names none). */
	public Collection<GoogleService> getSupportedServices() {
		String selected = getParameter(GoogleServiceConnectionConfigurator.PARAMETER_SERVICES);
		List<String> names = selected == null || selected.trim().isEmpty() ? Collections.emptyList()
				: Arrays.stream(selected.split(",")).map(String::trim).collect(Collectors.toList());
		return GoogleServiceRegistry.getServices().stream()
				.filter(service -> names.isEmpty() || names.contains(service.getAccessScopeInternalRepresentation()))
				.collect(Collectors.toList());
	}

	/**
	 * An unset service-account flag reads as false, so the OAuth token path is the default. Only
	 * IOException is wrapped into a UserError; a malformed token key throws
	 * IllegalArgumentException, which propagates.
	 */
	private Storage createConnectionInstance() throws StorageException, UserError {
		final String projectId = getProjectId();
		LogService.getRoot().finer("Getting credentials for Google Cloud Storage connection...");
		GoogleCredentials credentials = acquireCredentials();
		LogService.getRoot().finer("Acquired credentials successfully.");
		LogService.getRoot().finer("Initializing connection to Google Cloud Storage...");
		Storage storage = StorageOptions.newBuilder().setProjectId(projectId).setCredentials(credentials).build().getService();
		LogService.getRoot().finer("Connection to Google Cloud Storage established successfully.");
		return storage;
	}

	/**
	 * Get a list of all buckets
	 * @return List of {@link GoogleStorageFile} objects that represent Google Storage buckets
	 * @throws StorageException
	 */
	public List<GoogleStorageFile> getBuckets() throws StorageException {
		LogService.getRoot().finer("Listing Google Storage buckets...");

		//lock the UI and modify the cache in one go
		synchronized (LOCK) {
			// Filled once per connection, and later calls reuse it until clearCache.
			if (listOfBuckets == null  && isConnected()) {
				listOfBuckets = new LinkedList<>();
				Iterator<Bucket> bucketIterator = client.list().iterateAll().iterator();
				while (bucketIterator.hasNext()) {
					Bucket currentBucket = bucketIterator.next();
					GoogleStorageFile file = new GoogleStorageFile(GoogleStorageFile.getDelimiterChar() + currentBucket.getName(), Boolean.valueOf(true));
					file.setLastModified(currentBucket.getCreateTime());
					listOfBuckets.add(file);
				}
			}
			if (listOfBuckets != null) {
				// Returns a copy so callers cannot alter the cached list.
				return new LinkedList<>(listOfBuckets);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns all files that are entries within the given path, either directory names or file names.
	 * @param path the path to query
	 * @return list of child files
	 * @throws StorageException
	 */
	public List<GoogleStorageFile> getFiles(String path) throws StorageException {
		LogService.getRoot().finer("Querying files in " + path);
		if (!isConnected()) {
			return Collections.emptyList();
		}
		if (path != null && !"".equals(path.trim())) {
			//lock the UI and modify the cache in one go
			synchronized (LOCK) {
				// Only the last requested path is cached, and the cached list itself is returned,
				// so callers share it.
				if (path.equals(lastFolderName) && listOfLastFiles != null) {
					LogService.getRoot().finer("Returning list of last files...");
					return listOfLastFiles;
				}
				String bucketName = GoogleStorageFile.getBucketName(path);
				String subfolder = GoogleStorageFile.getFileName(path);
				// The trailing delimiter restricts the prefix to children of the folder. With
				// currentDirectory, deeper entries come back as one directory entry each.
				if (!"".equals(subfolder)) {
					subfolder = subfolder + GoogleStorageFile.getDelimiter();
				}

				LogService.getRoot().finer("Subfolder is " + subfolder);
				List<GoogleStorageFile> files = new LinkedList<>();
				Page<Blob> blobs = client.list(bucketName, Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.prefix(subfolder));
				Iterator<Blob> blobIterator = blobs.iterateAll().iterator();

				while (blobIterator.hasNext()) {
					Blob currentBlob = blobIterator.next();
					// Drops the folder's own placeholder object, e.g. name "data/" under prefix
					// "data/" (5 chars each).
					if (currentBlob.getName().length() <= subfolder.length()) {
						LogService.getRoot().finer("Excluding directory " + currentBlob.getName());
						continue;
					}
					// rebuild the full path including the bucket name
					String blobPath = getFolderName(GoogleStorageFile.getDelimiterChar() + bucketName + GoogleStorageFile.getDelimiterChar() + currentBlob.getName());
					GoogleStorageFile file = new GoogleStorageFile(blobPath, Boolean.valueOf(currentBlob.isDirectory()));
					if (file.isFile()) {
						file.setLastModified(currentBlob.getCreateTime());
						file.setSizeInBytes(currentBlob.getSize());
					}
					files.add(file);
				}
				/* cache last request */
				lastFolderName = path;
				listOfLastFiles = files;
				return files;
			}
		} else {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
	}

	/**
	 * A small helper method to strip a trailing delimiter from an entry name
	 */
	public String getFolderName(String name) {
		// Removes one character only, which assumes a single-character delimiter.
		if (name.endsWith("/") || name.endsWith(GoogleStorageFile.getDelimiter())) {
			return name.substring(0, name.length() - 1);
		}
		return name;
	}

	/**
	 * Checks if the parent path of the supplied path exists and is a valid "folder" (e.g. in Google Storage,
	 * it will end with a "/"
	 * @param path	the path whose parent we should check
	 * @return		true if the parent path exists, false if it doesn't or if it does not indicate a folder (by trailing "/")
	 * @throws StorageException	in case of any communication errors
	 */
	public boolean checkIfParentExists(String path) throws StorageException {
		if (!isConnected()) {
			return false;
		} else if (path != null && !"".equals(path.trim())) {
			//lock the UI and modify the cache in one go
			synchronized (LOCK) {
				String bucketName = GoogleStorageFile.getBucketName(path);
				String subfolder = GoogleStorageFile.getFileName(path);

				// any file path not consisting of bucket name only ends with folder name (without any slashes)
				if (subfolder.isEmpty() || subfolder.equals(GoogleStorageFile.getDelimiter())) {
					return false;
				}

				// reduce path by one level; omitting trailing slash
				int index = subfolder.lastIndexOf(GoogleStorageFile.getDelimiterChar());
				if (index == -1) {
					// the parent is the bucket itself
					return client.get(bucketName) != null;
				}
				subfolder = index == -1 ? "" : subfolder.substring(0, index);
				subfolder = subfolder + GoogleStorageFile.getDelimiter();

				Blob entry = client.get(bucketName, subfolder);

				// Storage.get returns null for a missing object.
				if (entry == null) {
					return false;
				}
				return entry.exists();

			}
		} else {
			return false;
		}
	}

	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	public Collection<ConfigurableAction> getActions() {
		return null;
	}

	@Override
	public String getTypeId() {
		return GoogleServiceConnectionConfigurator.TYPE_ID;
	}

}
