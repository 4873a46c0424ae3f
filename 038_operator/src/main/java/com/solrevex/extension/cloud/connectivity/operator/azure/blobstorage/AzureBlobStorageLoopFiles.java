/*
 * Walks one Azure blob folder, chosen through the "folder" parameter, and runs the inherited
 * iteration body once for each matching blob. doWork stores the folder path and then hands control
 * to AbstractFileIterator. iterate treats a null parent as the top-level call and looks up the
 * connection. It splits the path into a container and a folder prefix and lists that level. It
 * recurses depth-first into subfolders when recursion is on, then downloads each filtered blob
 * into memory for doWorkForSingleIterationStep.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Iterates over the files of an Azure Blob Storage folder and applies
 * its inner operators to each single file. For more documentation see superclass (AbstractFileIterator)
 *
 */
public class AzureBlobStorageLoopFiles extends AbstractFileIterator {

	static {
		// Runs once when the class loads, before any instance is created.
		PluginInitCloudConnectivity.verifyInstallation();
	}
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "folder";
	private String filePath;

	public AzureBlobStorageLoopFiles(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// Kept in a field so that iterate can start from it when it gets no parent.
		filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException {
		if (currentParent == null) {
			currentParent = filePath;
		}

		String dir = (String) currentParent;	// user selected directory unless we're in a recursive call, in which case it's some subdirectory
		AzureBlobConnection connection = null;
		try {
			// Looked up anew on every iterate call, including each recursive one.
			connection = (AzureBlobConnection) ConfigurationManager.getInstance().lookup("cloud-azure-blobstorage", getParameterAsString(PARAMETER_CONNECTION),
					getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}
		String delimiter = connection.getDelimiter();
		String containerName = connection.getContainerName(dir);
		// Turns the path into a prefix relative to the container: "/c1/data" yields container "c1"
		// and folder "data/", while "/c1" yields "", which lists the container root.
		String folder = dir;
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}
		if (folder.startsWith(containerName)) {
			folder = folder.substring(containerName.length());
		}
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}
		// We need a trailing file separator, unless the entire path is terminated by the
		// container.
		if (!folder.endsWith(delimiter) && !folder.isEmpty()) {
			folder = folder + delimiter;
		}

		try {

			// This also replaces the client stored in the connection object.
			CloudBlobClient client = connection.createConnection();

			List<String> folderNames = new LinkedList<>();
			List<CloudBlob> files = new LinkedList<>();
			// The hierarchical listing returns only the immediate level, with subfolders as
			// CloudBlobDirectory items and blobs as CloudBlob items.
			for (ListBlobItem blob : client.getContainerReference(containerName)
					.getDirectoryReference(folder).listBlobs()) {
				if (blob instanceof CloudBlobDirectory) {
					CloudBlobDirectory dBlob = (CloudBlobDirectory) blob;
					// A prefix such as "data/sub/" becomes "data/sub".
					String name = connection.getFolderName(dBlob.getPrefix());
					folderNames.add(name);
				} else {
					CloudBlob cBlob = (CloudBlob) blob;
					files.add(cBlob);
				}
			}
			if (recursive) {
				// Go down the tree via depth-first recursion
				for (String folderName : folderNames) {
					// Prefixes already hold the full path within the container, so this passes
					// e.g. "c1/data/sub" to the next call; every subfolder is finished before this
					// level's files.
					iterate(containerName + delimiter + folderName, filter, iterateSubDirs, iterateFiles, recursive);
				}
			}
			for (CloudBlob file : files) {
				String fileName = file.getName();
				// For blob "data/a.csv" in container "c1", fullPath is "c1/data/a.csv" and
				// parentPath is the prefix "data/".
				String fullPath = file.getContainer().getName() + delimiter + file.getName();
				String parentPath = folder;
				if (matchesFilter(filter, fileName, fullPath, parentPath)) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// The whole blob is read into memory, and only for entries that pass the
					// filter.
					file.download(buffer);
					BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
					doWorkForSingleIterationStep(fileName, fullPath, parentPath, result);
				}
			}

		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			// RuntimeExceptions thrown while the listing is iterated are reported as connection
			// failures; a StorageException, such as a failed download, gets its own message.
			throw new UserError(this, e, "azure.connection_failed", new Object[]{e.getMessage()});
		} catch (StorageException e) {
			throw new UserError(this, e, "azure.download_failed", new Object[]{e.getMessage()});
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = new LinkedList<>();
		// The selector that lets users choose which of their configured Azure Blob Storage accounts will be used.
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		type.setOptional(false);
		parameterTypes.add(type);
		type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The name of the folder from Azure Blob Storage to iterate over.",
				new AzureBlobFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		// only folders can be selected
		((ParameterTypeRemoteFile) type).setFileSelectionMode(2);
		parameterTypes.add(type);
		// The connection and folder parameters come first, followed by the inherited ones except
		// the two keys removed below.
		List<ParameterType> superTypes = super.getParameterTypes();
		// Drop the inherited options for iterating over subdirectories and files
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
			// Both keys are tested on the same element, but a key can match at most one, so remove
			// runs at most once per element.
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

}
