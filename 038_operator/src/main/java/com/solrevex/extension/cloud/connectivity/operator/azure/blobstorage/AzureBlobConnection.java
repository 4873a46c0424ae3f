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
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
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
 * Implements an abstraction of an Azure BLOB STORAGE account, which likely contains one or more containers. Each
 * container in turn contains files (BLOBs), and it may contain other folders.
 *
 */
public class AzureBlobConnection extends AbstractConfigurable {

	/**
	 * Set only by createConnection. While null, isConnected is false and the listing methods
	 * return empty results.
	 */
	private CloudBlobClient client;
	public static final String AZURE_BLOB_FOLDER_NAME = "Azure Blob Storage";
	/**
	 * List of all containers in this Azure Blob storage. This may not be up to date.
	 */
	private List<AzureBlobFile> listOfContainers;
	/**
	 * List of all files for the last queried Azure folder. This may not be up to date.
	 */
	private List<AzureBlobFile> listOfLastFiles;
	private String lastFolderName;
	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList;

	/**
	 * To synchronize on when accessing the cached listings.
	 */
	private Object LOCK = new Object();

	public AzureBlobConnection() {
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;

				try {
					// Uses its own client instance, so the short timeouts and disabled retries
					// below do not affect the shared client field.
					CloudBlobClient testClient = createConnectionInstance();

					// Short timeouts and no retries, so that an unreachable account fails fast.
					BlobRequestOptions options = testClient.getDefaultRequestOptions();
					// At most 10 s for the whole operation and 2.5 s per request. With
					// RetryNoRetry there is a single attempt.
					options.setMaximumExecutionTimeInMs(10000);
					options.setTimeoutIntervalInMs(2500);
					options.setRetryPolicyFactory(RetryNoRetry.getInstance());
					testClient.setDefaultRequestOptions(options);

					// Downloading the service properties verifies the credentials.
					ServiceProperties props = testClient.downloadServiceProperties();
					@SuppressWarnings("unused")
					String version = props.getLogging().getVersion();
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage(
							"configurable.action.azure.blobstorage.test_connection.success.label");
				} catch (StorageException | InvalidKeyException | URISyntaxException e) {
					// Only these checked exceptions become FAILURE. Runtime exceptions propagate
					// out of the action.
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage(
							"configurable.action.azure.blobstorage.test_connection.failure.label",
							e.getMessage());
				}

				return new SimpleActionResult(message, result);
			}
		};
	}

	/**
	 * Before a client exists nothing can be cached, because getContainers and getFiles fill the
	 * caches only when connected.
	 */
	public void clearCache() {
		if (isConnected()) {
			synchronized (LOCK) {
				listOfContainers = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	public boolean isConnected() {
		return client != null;
	}

	public CloudBlobClient createConnection() throws InvalidKeyException, URISyntaxException {
		// Replaces the shared client but leaves the cached listings in place. Callers clear them
		// with clearCache.
		client = createConnectionInstance();
		return client;
	}

	/**
	 * Creates a new CloudBlobClient from the configured account name, account key and endpoint protocol.
	 *
	 */
	private CloudBlobClient createConnectionInstance() throws InvalidKeyException, URISyntaxException{
		String accountName = getParameter("account_name");
		String accountKey = getParameter("account_key");
		String protocol = getParameter("endpoint");
		// For example, protocol "https" and account "acct" give
		// "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=<key>". A malformed key
		// fails in parse.
		String connectionString = "DefaultEndpointsProtocol=" + protocol + ";AccountName="
				+ accountName + ";AccountKey=" + accountKey;
		CloudStorageAccount account = CloudStorageAccount.parse(connectionString);
		CloudBlobClient client = account.createCloudBlobClient();
		return client;
	}

	public char getDelimiterChar() {
		return '/';
	}

	public String getDelimiter() {
		return "" + getDelimiterChar();
	}

	public List<AzureBlobFile> getContainers() {
		synchronized (LOCK) {
			// Built once and reused until clearCache runs. Entries look like "/Azure Blob
			// Storage/<container>".
			if (listOfContainers == null && isConnected()) {
				List<AzureBlobFile> containers = new LinkedList<>();
				for (CloudBlobContainer container : client.listContainers()) {
					AzureBlobFile file = new AzureBlobFile(getDelimiterChar() + AZURE_BLOB_FOLDER_NAME + getDelimiterChar() + container.getName(),
							true);
					file.setLastModified(container.getProperties().getLastModified().getTime());
					containers.add(file);
				}
				listOfContainers = containers;
			}
			if (listOfContainers != null) {
				// A copy is returned, so callers cannot change the cached list.
				return new LinkedList<>(listOfContainers);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Lists the folders and files below the given path. Returns an empty list if no connection has been created yet.
	 */
	public List<AzureBlobFile> getFiles(String path) throws StorageException, URISyntaxException {

		if (!isConnected()) {
			return Collections.emptyList();
		}

		// This check comes after the connection check, so an unconnected instance returns an empty
		// list even for a null path.
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
		synchronized (LOCK) {
			// Only the most recently listed path is cached. The cached list itself is returned,
			// not a copy.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}
			String containerName = getContainerName(path);
			String subfolder = getFileName(path);	// will be "" if the whole "path" is a container.
			List<AzureBlobFile> files = new LinkedList<>();
			// For example, "/c/dir" lists container "c" under the prefix "dir", and "/c" lists the
			// container root.
			for (ListBlobItem blob : client.getContainerReference(containerName)
					.getDirectoryReference(subfolder).listBlobs()) {
				if (blob instanceof CloudBlobDirectory) {
					CloudBlobDirectory dBlob = (CloudBlobDirectory) blob;
					// Trailing delimiters of directory prefixes are stripped for display purposes.
					String name = getFolderName(dBlob.getPrefix());
					files.add(new AzureBlobFile(getDelimiterChar() + AZURE_BLOB_FOLDER_NAME + getDelimiterChar() + containerName + getDelimiterChar() + name, true));
				} else {
					CloudBlob cBlob = (CloudBlob) blob;
					// getName is the full name within the container, so the path becomes "/Azure
					// Blob Storage/<container>/<full blob name>".
					AzureBlobFile file = new AzureBlobFile(getDelimiterChar() + AZURE_BLOB_FOLDER_NAME + getDelimiterChar() + containerName + getDelimiterChar() + cBlob.getName(), false);
					file.setLastModified(cBlob.getProperties().getLastModified().getTime());
					file.setSizeInBytes(cBlob.getProperties().getLength());
					files.add(file);
				}
			}
			// The cache is updated only after the listing has been read completely.
			lastFolderName = path;
			listOfLastFiles = files;
			return files;
		}
	}

	public boolean checkIfParentExists(String path) {
		boolean answer = false;
		if (!isConnected() || path == null || "".equals(path.trim())) {
			return answer;
		}
		synchronized (LOCK) {
			String containerName = getContainerName(path);
			String subfolder = getFileName(path);	// will be "" if the whole "path" is a container.
			// A path with only a container name, or a bare delimiter after it, has no parent
			// folder to check.
			if (subfolder.isEmpty() || subfolder.equals(getDelimiter())) {
				return answer;
			}
			try {
				// Blob folders exist only as name prefixes, so the parent counts as existing only
				// if at least one blob is listed under it.
				return client.getContainerReference(containerName).getBlockBlobReference(subfolder)
						.getParent().listBlobs().iterator().hasNext();
			} catch (StorageException | URISyntaxException | RuntimeException e) {
				// Any failure is treated as a missing parent
			}
		}
		return false;
	}

	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return actionList;
	}

	@Override
	public String getTypeId() {
		return "cloud-azure-blobstorage";
	}

	/**
	 * Returns the container name of the given path, i.e. its first segment after an optional leading delimiter.
	 *
	 * @param path
	 * @return Only the string containing the container name
	 *
	 */
	public String getContainerName(String path) {
		// Excise any leading "/"s because indexOf(<delimiter>) checks for locations >0 and we might see the first delim as the name, otherwise.
		if (path.startsWith(getDelimiter())) {
			// Only one leading delimiter is removed.
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		// For example, "/c/a.csv" gives "c". "c" with no delimiter is returned whole.
		if (index > 0) {
			return path.substring(0, path.indexOf(getDelimiter()));
		}
		return path;
	}

	/**
	 * Returns the part of the given path after the container name.
	 *
	 * @param path
	 * @return Only the string after the container name, the filename such as "my_alphaomega_file.csv", or "" if the
	 * path contains only the container
	 *
	 */
	public String getFileName(String path) {
		// Excise any leading "/"s because indexOf(<delimiter>) checks for locations >0 and we might see the first delim as the name, otherwise.
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}
		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			// For example, "/c/dir/a.csv" gives "dir/a.csv", and "/c" gives "".
			return path.substring(path.indexOf(getDelimiter()) + 1);
		}
		return "";
	}

	/**
	 * Azure puts a delimiter on the end of folder prefixes. This removes a single trailing delimiter, so that the
	 * folder name can be used as a path in the local naming scheme.
	 *
	 * @param name for the path whose last character might be a '/' delimiter to be removed
	 * @return the name, with any trailing '/' character excised.
	 */
	public String getFolderName(String name) {
		// Only one trailing delimiter is removed, e.g. "a/b/" becomes "a/b".
		if (name.endsWith("/") || name.endsWith(getDelimiter())) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

}
