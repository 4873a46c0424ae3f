package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.ServiceProperties;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A connection to an azure blob storage.
 */
public class AzureBlobConnection extends ConnectionAdapter {

	/**
	 * Cached by createConnection; null means not connected, and then listings return empty lists
	 * and clearCache does nothing.
	 */
	private CloudBlobClient client;

	/** the name of the root folder containing the containers */
	public static final String AZURE_BLOB_FOLDER_NAME = "Azure Blob Storage";

	/**
	 * Built lazily by getContainers and handed out only as copies.
	 */
	private List<AzureBlobFile> listOfContainers;
	/**
	 * Listing for lastFolderName only; a different path string replaces both fields.
	 */
	private List<AzureBlobFile> listOfLastFiles;
	private String lastFolderName;

	/**
	 * Guards the three cache fields and the cached client's listings so browsing threads see one
	 * consistent cache.
	 */
	private final Object LOCK = new Object();

	/**
	 * Uses its own client, so testing settings never replaces the cached client used for browsing.
	 */
	private TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			ActionResult.Result result = null;
			String message = null;
			try {
				CloudBlobClient testClient = createConnectionInstance();
				BlobRequestOptions options = testClient.getDefaultRequestOptions();
				// Caps the whole call at 10 s, each request at 2.5 s, and disables retries so a
				// bad account name or key fails fast.
				options.setMaximumExecutionTimeInMs(10000);
				options.setTimeoutIntervalInMs(2500);
				options.setRetryPolicyFactory(RetryNoRetry.getInstance());
				testClient.setDefaultRequestOptions(options);

				// An authenticated call, so it fails unless account name, key and protocol all
				// work together.
				ServiceProperties props = testClient.downloadServiceProperties();
				props.getLogging().getVersion();

				result = ActionResult.Result.SUCCESS;
				message = I18N.getGUIMessage("configurable.action.azure.blobstorage.test_connection.success.label", new Object[0]);
			} catch (StorageException | InvalidKeyException | URISyntaxException e) {
				result = ActionResult.Result.FAILURE;
				// Appends the cause with a leading space only when there is one, e.g. "msg" + "
				// cause"; otherwise nothing is added.
				String causeMessage = e.getCause() == null || e.getCause().getMessage() == null ? "" : " " + e.getCause().getMessage();
				message = I18N.getGUIMessage("configurable.action.azure.blobstorage.test_connection.failure.label", new Object[] { e.getMessage() + causeMessage });
			}
			return new SimpleActionResult(message, result);
		}

	};

	public AzureBlobConnection() {

	}

	@Override
	public void cleanUp() {
		clearCache();
	}

	/**
	 * Clears the cache if the connection is established.
	 */
	public void clearCache() {
		// Cache fields are only reset while a client exists, so createConnection must come first
		// for a clear to take effect.
		if (isConnected()) {
			synchronized (LOCK) {
				this.listOfContainers = null;
				this.lastFolderName = null;
				this.listOfLastFiles = null;
			}
		}
	}

	/**
	 * @return {@code true} if the connection is established; {@code false} otherwise
	 */
	public boolean isConnected() {
		return this.client != null;
	}

	/**
	 * Creates and returns a new Azure Blob Storage client, using the account name, account key and endpoint protocol parameters, and caches the returned client.
	 *
	 * @return the created blob client
	 */
	public CloudBlobClient createConnection() throws InvalidKeyException, URISyntaxException {
		this.client = createConnectionInstance();
		return this.client;
	}

	/**
	 * Creates a new connection instance.
	 * 
	 * @return the connection instance
	 */
	private CloudBlobClient createConnectionInstance() throws InvalidKeyException, URISyntaxException {
		String accountName = getParameter("account_name");
		String accountKey = getParameter("account_key");
		String protocol = getParameter("endpoint");
		// E.g. protocol "https" and account "acc" give
		// "DefaultEndpointsProtocol=https;AccountName=acc;AccountKey=<key>"; parse throws
		// InvalidKeyException or URISyntaxException on bad input.
		String connectionString = "DefaultEndpointsProtocol=" + protocol + ";AccountName=" + accountName + ";AccountKey=" + accountKey;
		CloudStorageAccount account = CloudStorageAccount.parse(connectionString);
		return account.createCloudBlobClient();

	}

	/**
	 * Returns the default delimiter always {@code '/'}.
	 * 
	 */
	public char getDelimiterChar() {
		return '/';
	}

	/**
	 * Converts the default delimiter to a string and returns it.
	 * 
	 * @return default delimiter converted to String, {@code "/"}
	 * @see #getDelimiterChar()
	 */
	public String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/**
	 * Returns a list of {@link AzureBlobFile}s representing the containers contained in the connected blob storage.
	 *
	 */
	public List<AzureBlobFile> getContainers() {
		synchronized (LOCK) {
			// Containers are listed once per cache lifetime; call clearCache to see new ones.
			if (listOfContainers == null && isConnected()) {
				List<AzureBlobFile> containers = new LinkedList<>();
				for (CloudBlobContainer container : client.listContainers()) {
					// Container paths look like "/Azure Blob Storage/<container>", the same root
					// that the file system view strips again.
					AzureBlobFile file = new AzureBlobFile(getDelimiterChar() 
							+ AzureBlobConnection.AZURE_BLOB_FOLDER_NAME 
							+ getDelimiterChar() 
							+ container.getName(), true);

					file.setLastModified(container.getProperties().getLastModified().getTime());
					containers.add(file);
				}
				listOfContainers = containers;
			}
			if (listOfContainers != null) {
				return new LinkedList<>(listOfContainers);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns a list of files contained within the folder represented by {@code path}. The result of the last requested path is cached.
	 * 
	 * @param path
	 *            the path to fetch the blobs from, containing container, folder and subfolder(s). Must not be {@code null} or empty.
	 * @return the list of files and folders in the requested path
	 * @throws StorageException
	 *             thrown for general errors with the Azure Blob Storage
	 * @throws URISyntaxException
	 *             if the container or directory reference cannot be resolved
	 */
	public List<AzureBlobFile> getFiles(String path) throws StorageException, URISyntaxException {
		if (!isConnected()) {
			return Collections.emptyList();
		}
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}

		synchronized (LOCK) {
			// Cache hits need the exact same string, so "/c/a" and "c/a" are listed separately.
			// The cached list itself is returned, not a copy.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}
			// E.g. "/c/a/b" gives container "c" and subfolder "a/b"; container-only paths give
			// subfolder "".
			String containerName = getContainerName(path);
			String subfolder = getFileName(path);
			List<AzureBlobFile> files = new LinkedList<>();
			for (ListBlobItem blob : client.getContainerReference(containerName).getDirectoryReference(subfolder).listBlobs()) {

				if (blob instanceof CloudBlobDirectory) {
					CloudBlobDirectory dBlob = (CloudBlobDirectory) blob;
					// The prefix is relative to the container root, e.g. "a/b/" becomes "a/b", so
					// the built path is complete.
					String name = getFolderName(dBlob.getPrefix());
					files.add(new AzureBlobFile(getDelimiterChar() 
							+ AzureBlobConnection.AZURE_BLOB_FOLDER_NAME 
							+ getDelimiterChar() 
							+ containerName 
							+ getDelimiterChar() 
							+ name, true));
				} else {
					CloudBlob cBlob = (CloudBlob) blob;
					AzureBlobFile file = new AzureBlobFile(getDelimiterChar() 
							+ AzureBlobConnection.AZURE_BLOB_FOLDER_NAME 
							+ getDelimiterChar() 
							+ containerName 
							+ getDelimiterChar() 
							+ cBlob.getName(), false);
					file.setLastModified(cBlob.getProperties().getLastModified().getTime());
					file.setSizeInBytes(cBlob.getProperties().getLength());
					files.add(file);
				}
			}
			this.lastFolderName = path;
			this.listOfLastFiles = files;
			return files;
		}

	}
	
	/**
	 * Checks whether the parent folder of the given path contains any blobs.
	 * 
	 * @param path
	 *            the path containing container and file name
	 * @return {@code true} if the parent has at least one entry; {@code false} otherwise or on errors
	 */
	public boolean checkIfParentExists(String path) {
		if (!isConnected()) {
			return false;
		}
		if (path == null || "".equals(path.trim())) {
			return false;
		}
		synchronized (LOCK) {

			String containerName = getContainerName(path);
			String subfolder = getFileName(path);
			// Container-only paths, or a bare delimiter, have no parent folder and count as
			// missing.
			if(subfolder.isEmpty() || subfolder.equals(getDelimiter())) {
				return false;
			}
      		try {
				// Asks for the blob's parent directory and reports whether it lists at least one
				// entry; every failure, runtime ones included, yields false.
				return client.getContainerReference(containerName).getBlockBlobReference(subfolder).getParent().listBlobs().iterator().hasNext();
			} catch (StorageException | URISyntaxException | RuntimeException e) {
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
		// Must match the type id used for adapter lookups and the connection parameter in
		// AzureBlobStorageLoopFiles.
		return "cloud-azure-blobstorage";
	}

	/**
	 * Returns the container name of the path.
	 */
	public String getContainerName(String path) {
		// in case the slashes do not begin correctly
		if(path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		// E.g. "/c/a" gives "c" and "c" gives "c". A path still starting with the delimiter after
		// one strip, like "//x", has index 0 and is returned whole as "/x".
		if(index > 0) {
			return path.substring(0, index);
		} else {
			return path;
		}
	}

	/**
	 * Returns the path without the container name. If the path only contains the container, an empty string is returned.
	 */
	public String getFileName(String path) {
		// in case the slashes do not begin correctly
		if(path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		// E.g. "/c/a/b" gives "a/b"; "c" and "c/" both give "".
		if(index > 0) {
			return path.substring(path.indexOf(getDelimiter())+1);
		} else { // only container, path is empty
			return "";
		}
	}

	/**
	 * Returns the folder name without trailing slash
	 */
	public String getFolderName(String name) {
		// Removes only one trailing delimiter: "a/b/" gives "a/b", "a//" gives "a/".
		if(name.endsWith("/") || name.endsWith(getDelimiter())) {
			// remove trailing slash
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

}
