/*
 * Wraps a Google Cloud Storage client, built from a credential provider's project id and
 * credentials, and lists buckets and the objects directly under a folder for browsing.
 * createConnection must run before the listing methods do any work. Until then isConnected is
 * false, getBuckets and getFiles return empty lists, and checkIfParentExists returns false. The
 * bucket listing and the most recent folder listing are cached in fields guarded by LOCK, and
 * clearCache drops them. The connection test builds its own Storage instance from the same
 * provider and leaves the shared client as it is.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleProjectCredentialProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GoogleStorageClient implements GoogleServiceClient {

	private Storage client;
	/**
	 * Cached bucket entries; null until getBuckets first runs on a connected client, and null
	 * again after clearCache.
	 */
	private List<GoogleStorageFile> listOfBuckets;

	/**
	 * Listing of lastFolderName; getFiles replaces the two fields together, so they always
	 * describe the same folder.
	 */
	private List<GoogleStorageFile> listOfLastFiles;

	private String lastFolderName;
	private TestConfigurableAction testAction;
	/**
	 * Guards the three cache fields and is also held for the whole connection test, so listings
	 * wait while a test runs.
	 */
	private final Object LOCK = new Object();
	private GoogleProjectCredentialProvider credentialProvider;

	public GoogleStorageClient(GoogleProjectCredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
		this.testAction = new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				ActionResult.Result resultCode;
				String message;

				// Test with a separate client instance by listing the buckets
				synchronized (LOCK) {
					try {
						Storage testClient = null;
						// acquireCredentials may throw UserError and the listing request may throw
						// StorageException; both are caught below and turned into a failure
						// message instead of propagating.
						testClient = createConnectionInstance(credentialProvider.getProjectId(), credentialProvider.acquireCredentials());
						testClient.list().iterateAll();
						resultCode = ActionResult.Result.SUCCESS;
						message = I18N.getGUIMessage("configurable.action.google.test_connection.success.label");
					} catch (StorageException | UserError e) {
						resultCode = ActionResult.Result.FAILURE;
						message = I18N.getGUIMessage("configurable.action.google.test_connection.failure.label", e.getMessage());
					}
				}
				return new SimpleActionResult(message, resultCode);
			}
		};
		clearCache();
	}

	/**
	 * Resets only when a client exists; before createConnection the cache fields are left as they
	 * are.
	 */
	public void clearCache() {
		if (isConnected()) {
			synchronized (LOCK) {
				listOfBuckets = null;
				this.lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Replaces the shared client on every call, but listings cached from an earlier client stay
	 * until clearCache is called.
	 */
	public Storage createConnection() throws UserError {
		client = createConnectionInstance(credentialProvider.getProjectId(), credentialProvider.acquireCredentials());
		return client;
	}
	private Storage createConnectionInstance(String projectId, GoogleCredentials credentials) {
		LogService.getRoot().finer("Initializing connection to Google Cloud Storage...");
		Storage storage = StorageOptions.newBuilder().setProjectId(projectId).setCredentials(credentials).build().getService();
		LogService.getRoot().finer("Connection to Google Cloud Storage established successfully.");
		return storage;
	}

	public List<GoogleStorageFile> getBuckets() {
		LogService.getRoot().finer("Listing Google Storage buckets...");
		synchronized (LOCK) {
			// Fills the cache lazily on the first connected call. A copy is returned so callers
			// cannot change the cached list.
			if (listOfBuckets == null && isConnected()) {
				listOfBuckets = new LinkedList<>();
				for (Bucket bucket : client.list().iterateAll()) {
					// Each bucket becomes a directory entry with a leading delimiter, e.g. bucket
					// "data" gives "/data".
					GoogleStorageFile file = new GoogleStorageFile(GoogleStorageFile.getDelimiterChar() + bucket.getName(), true);
					file.setLastModified(bucket.getCreateTime());
					listOfBuckets.add(file);
				}
			}
			if (listOfBuckets != null) {
				return new LinkedList<>(listOfBuckets);
			}
		}
		return Collections.emptyList();
	}

	public List<GoogleStorageFile> getFiles(String path) {
		LogService.getRoot().finer("Querying files in " + path);
		if (!isConnected()) {
			return Collections.emptyList();
		}

		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}

		synchronized (LOCK) {
			// A repeated path returns the cached list instance itself, unlike getBuckets, which
			// returns a copy.
			if (path.equals(this.lastFolderName) && listOfLastFiles != null) {
				LogService.getRoot().finer("Returning list of last files...");
				return listOfLastFiles;
			}

			// only real objects are listed.
			// Make sure to query always with '/' at the end, because folder_1 and folder_1a would
			// both match otherwise
			String bucketName = GoogleStorageFile.getBucketName(path);
			// E.g. "data/reports" gives bucket "data" and subfolder "reports/". For "data" alone
			// the subfolder stays empty, so the bucket's top level is listed.
			String subfolder = GoogleStorageFile.getFileName(path);
			if (!"".equals(subfolder)) {
				subfolder += GoogleStorageFile.getDelimiter();
			}

			LogService.getRoot().finer("Subfolder is " + subfolder);


			List<GoogleStorageFile> files = new LinkedList<>();
			// With currentDirectory and a prefix only immediate children come back; deeper levels
			// appear as directory blobs whose names end in the delimiter.
			Page<Blob> blobs = client.list(bucketName, Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.prefix(subfolder));
			for (Blob blob : blobs.iterateAll()) {
				// Do not add the folder itself (with trailing '/')
				if (blob.getName().length() <= subfolder.length()) {
					LogService.getRoot().finer("Excluding directory " + blob.getName());
					continue;
				}

				// E.g. blob "reports/2020/" in bucket "data" gives "/data/reports/2020/", trimmed
				// to "/data/reports/2020".
				String blobPath = getFolderName(GoogleStorageFile.getDelimiterChar() + bucketName + GoogleStorageFile.getDelimiterChar() + blob.getName());


				GoogleStorageFile file = new GoogleStorageFile(blobPath, blob.isDirectory());
				// Only files get a timestamp and size; directory entries carry neither.
				if (file.isFile()) {
					file.setLastModified(blob.getCreateTime());
					file.setSizeInBytes(blob.getSize());
				}
				files.add(file);
			}


			// The cache is stored only after the whole listing has been read, so a failed
			// iteration leaves the previous cache in place.
			this.lastFolderName = path;
			this.listOfLastFiles = files;
			return files;
		}
	}

	/**
	 * Path is bucket first, with or without a leading delimiter. A path naming only a bucket
	 * yields false, since it has no parent here.
	 */
	public boolean checkIfParentExists(String path) {
		if (!isConnected()) {
			return false;
		}

		if (path == null || "".equals(path.trim())) {
			return false;
		}

		synchronized (LOCK) {
			// only real objects are listed.
			// Make sure to query always with '/' at the end, because folder_1 and folder_1a would
			// both match otherwise
			String bucketName = GoogleStorageFile.getBucketName(path);
			String subfolder = GoogleStorageFile.getFileName(path);

			// bucket
			if (subfolder.isEmpty() || subfolder.equals(GoogleStorageFile.getDelimiter())) {
				return false;
			}

			// get parent
			int index = subfolder.lastIndexOf(GoogleStorageFile.getDelimiterChar());
			// E.g. "data/file.csv": the subfolder has no delimiter, so the parent is the bucket
			// "data", checked by looking the bucket up.
			if (index == -1) {
				// the parent is the bucket itself
				return client.get(bucketName) != null;
			}
			subfolder = index == -1 ? "" : subfolder.substring(0, index);
			// E.g. "data/reports/x.csv": the subfolder "reports/x.csv" is cut at index 7 to
			// "reports/", and an object with exactly that name must exist.
			subfolder += GoogleStorageFile.getDelimiter();

			Blob entry = client.get(bucketName, subfolder);

			if (entry == null) {
				return false;
			}

			return entry.exists();
		}
	}

	/**
	 * Removes at most one trailing delimiter, e.g. "a/b//" becomes "a/b/".
	 */
	public String getFolderName(String name) {
		if (name.endsWith("/") || name.endsWith(GoogleStorageFile.getDelimiter())) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public GoogleService clientFor() {
		return GoogleStorageService.INSTANCE;
	}
}
