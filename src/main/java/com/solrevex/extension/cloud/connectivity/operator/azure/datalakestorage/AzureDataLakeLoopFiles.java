/*
 * Iterates over the files of a folder in Azure Data Lake Storage Gen1, downloading each file that
 * passes the filter fully into memory and handing it to the inherited per-file iteration step.
 * doWork stores the folder parameter before delegating to the superclass loop, and iterate treats
 * a null parent as that folder. When recursive is set, iterate calls itself for each subfolder.
 * Every call to iterate resolves the connection adapter again and creates a new store client.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.DirectoryEntry;
import com.microsoft.azure.datalake.store.DirectoryEntryType;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * The Azure Data Lake Storage Gen1 File Iterator Operator.
 *
 */
public class AzureDataLakeLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {


	static {
		// Runs once when the class is loaded, before any instance is constructed.
		PluginInitCloudConnectivity.verifyInstallation();
	}
	/** The parameter name for the Azure Data Lake Storage connection. */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/** The parameter name for the folder to iterate over. */
	public static final String PARAMETER_FILE = "folder";

	/**
	 * Set in doWork and read by iterate as the starting folder, so it must be assigned before the
	 * superclass loop starts.
	 */
	private String filePath;

	/**
	 * Only stored and returned through the ConnectionSelectionProvider methods below.
	 */
	private ConnectionInformationSelector selector;

	/**
	 * Constructor for Azure Data Lake Storage Gen1 FileIterator.
	 *
	 * @param description
	 *            the description of the operator
	 */
	public AzureDataLakeLoopFiles(final OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Must come before super.doWork, because iterate falls back to this field when it receives
		// a null parent.
		this.filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
						   boolean recursive) throws OperatorException {
		// A null parent marks the top-level call, which lists the configured folder.
		if (currentParent == null) {
			currentParent = filePath;
		}
		AzureDataLakeConnection connection = null;
		try {
			// The adapter is looked up under the deprecated connection parameter and the
			// cloud-azure-datalakestorage type; a ConfigurationException is reported as a user
			// error instead.
			connection = (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION,
					"cloud-azure-datalakestorage");
		} catch (final ConfigurationException e) {
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}
		try {
			ADLStoreClient client = connection.createConnection();
			List<String> folderNames = new LinkedList<>();
			List<DirectoryEntry> files = new LinkedList<>();
			// A single pass splits the listing: directory entries are kept as folder names through
			// getFolderName, and every other entry type is treated as a file.
			for (DirectoryEntry entry : client.enumerateDirectory((String) currentParent)) {
				if (entry.type == DirectoryEntryType.DIRECTORY) {
					folderNames.add(connection.getFolderName(entry.fullName));
				} else {
					files.add(entry);
				}
			}

			// recursive legs
			if (recursive) {
				// Subfolders are handled before this folder's own files, so deeper files reach the
				// iteration step first; without recursive, only the current folder's files are
				// visited.
				for (String folderName : folderNames) {
					iterate(folderName, filter, iterateSubDirs, iterateFiles, recursive);
				}
			}

			for (DirectoryEntry file : files) {
				// The parent path keeps everything up to and including the last delimiter; with
				// "/" as delimiter, "/data/in/a.csv" gives "/data/in/", and a name without a
				// delimiter gives "".
				String parentPath = file.fullName.substring(0, file.fullName.lastIndexOf(AzureDataLakeFile.getDelimiter()) + 1);
				if (matchesFilter(filter, file.name, file.fullName, parentPath)) {
					try (InputStream in = client.getReadStream(file.fullName)) {
						// The whole file is buffered before the step runs, and the stream stays
						// open until the step returns.
						BufferedFileObject result = new BufferedFileObject(IOUtils.toByteArray(in));
						doWorkForSingleIterationStep(file.name, file.fullName, parentPath, result);
					}
				}
			}
		} catch (IOException e) {
			// Covers failures in listing as well as reading; errors from recursive calls are
			// already OperatorExceptions and pass through unchanged.
			throw new UserError(this, e, "azure.datalake.download_failed", e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<ParameterType> getParameterTypes() {
		// A fresh list is built so that the connection and folder parameters come before the
		// inherited ones.
		List<ParameterType> parameterTypes = new LinkedList<>();

		final ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Data Lake Storage Gen1 connection.", "cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage",
				configurable));

		final ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The name of the folder from Azure Data Lake Storage to iterate over. Note that you need Read "
						+ "and Execute permissions on the root directory to be able to list its content.",
				new AzureDataLakeFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setFileSelectionMode(2);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		// Both inherited flags are dropped because iterate never reads iterateSubDirs or
		// iterateFiles; it only passes them on to recursive calls.
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();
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
	public void setConnectionSelector(final ConnectionInformationSelector connectionSelector) {
		this.selector = connectionSelector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the connection-management change to the inherited incompatible versions so that
		// older processes keep the behaviour they had before it.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(),
				ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
