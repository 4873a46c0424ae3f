/*
 * Operator that loops over blobs under a chosen Azure Blob Storage folder and hands each matching
 * blob's content to the loop body. doWork stores the folder parameter, then AbstractFileIterator
 * calls iterate, first with a null parent. iterate resolves the connection adapter, splits the
 * path into container and prefix, and lists one level. When recursive, it descends into
 * subfolders, then downloads each matching blob into memory and passes it to
 * doWorkForSingleIterationStep. The folder parameter uses a chooser backed by
 * AzureBlobFileSystemView, and the inherited subdirectory and file toggles are dropped.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang.ArrayUtils;

public class AzureBlobStorageLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	/**
	 * The parameter name for the connection parameter.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The parameter name for the folder parameter.
	 */
	public static final String PARAMETER_FILE = "folder";

	private String filePath;

	private ConnectionInformationSelector selector;

	static {
		// Runs once when the class loads, before any operator instance exists.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Constructor of the operator.
	 * 
	 * @param description
	 *            the operator description
	 */
	public AzureBlobStorageLoopFiles(OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Must precede super.doWork, because the first iterate call reads filePath when it
		// receives a null parent.
		filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, final Pattern filter, final boolean iterateSubDirs, final boolean iterateFiles, boolean recursive)
			throws OperatorException {
		// Recursive calls pass "container/folder" strings, so null occurs only on the top-level
		// call.
		if (currentParent == null) {
			// first call
			currentParent = this.filePath;
		}

		String dir = (String) currentParent;
		AzureBlobConnection connection = null;
		try {
			// Looked up on every call, including each recursive level.
			connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(this,
					PARAMETER_CONNECTION, "cloud-azure-blobstorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}


		String delimiter = connection.getDelimiter();

		// e.g. "/box/data/2020" gives "box"; the steps below then turn folder into
		// "box/data/2020", "/data/2020", "data/2020" and "data/2020/".
		String containerName = connection.getContainerName(dir);
		String folder = dir;

		// strip the leading delimiter and the container name from the folder path
		if(folder.startsWith(delimiter)){
			folder = folder.substring(1);
		}
		if(folder.startsWith(containerName)) {
			folder = folder.substring(containerName.length());
		}
		if(folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}

		// An empty folder stays empty, so a bare container path lists the container's top level.
		if(!folder.endsWith(delimiter) && !folder.isEmpty()) {
			// ensure a trailing delimiter
			folder = folder + delimiter;
		}
		try {
			// Builds a fresh client on each call, which also replaces the client cached on the
			// adapter.
			CloudBlobClient client = connection.createConnection();
			List<String> folderNames = new LinkedList<>();
			List<CloudBlob> files = new LinkedList<>();
			for (ListBlobItem blob : client.getContainerReference(containerName).getDirectoryReference(folder).listBlobs()) {

				if (blob instanceof CloudBlobDirectory) {
					CloudBlobDirectory dBlob = (CloudBlobDirectory) blob;
					// A prefix such as "data/2020/" becomes "data/2020", and the recursion below
					// turns it into "box/data/2020".
					String name = connection.getFolderName(dBlob.getPrefix());
					folderNames.add(name);
				} else {
					CloudBlob cBlob = (CloudBlob) blob;
					files.add(cBlob);
				}
			}
			// Subfolders run before this level's files, so deeper blobs reach the loop body first.
			if (recursive) {
				for (String folderName : folderNames) {
					iterate(containerName + delimiter + folderName, filter, iterateSubDirs, iterateFiles, recursive);
				}
			}

			for (CloudBlob file : files) {
				String fileName = file.getName();
				// fileName is the whole blob name, e.g. "data/a.csv", fullPath is
				// "box/data/a.csv", and parentPath is the normalized prefix "data/".
				String fullPath = file.getContainer().getName() + delimiter + file.getName();
				String parentPath = folder;
				if (matchesFilter(filter, fileName, fullPath, parentPath)) {
					// fetch file from azure blob storage
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// The whole blob is buffered in memory before the iteration step runs.
					file.download(buffer);
					BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
					doWorkForSingleIterationStep(fileName, fullPath, parentPath, result);
				}
			}
		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			// Resolve and parse errors, and runtime errors such as a cast failure on the adapter,
			// become connection failures; storage errors below become download failures.
			throw new UserError(this, e, "azure.connection_failed", e.getMessage());
		} catch (StorageException e) {
			throw new UserError(this, e, "azure.download_failed", e.getMessage());
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = new LinkedList<>();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Azure Blob Storage connection.",
				"cloud-azure-blobstorage");

		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage", configurable));

		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from Azure Blob Storage to iterate over.",
				new AzureBlobFileSystemView(this));

		type.setOptional(false);
		type.setExpert(false);
		// Both files and folders can be picked, though iterate treats the value as a folder path.
		type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		// adding super's parameters
		List<ParameterType> superTypes = super.getParameterTypes();
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();

			// remove the subdirectory and file iteration parameters
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}

			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}
		parameterTypes.addAll(superTypes);

		return parameterTypes;
	}


	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}


	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;

	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds the connection-management change to the parent's incompatible version list.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
