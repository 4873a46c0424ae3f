/*
 * Runs the nested subprocess once for each file in a Google Cloud Storage folder, passing the
 * file's bytes as an in-memory object. doWork checks the connection's service type, stores the
 * folder parameter and hands control to the base iterator, which calls iterate. iterate lists the
 * folder's immediate children, recurses into subfolders when recursive is set, and sends each file
 * that passes the filter to doWorkForSingleIterationStep. The parameter list puts the connection
 * and folder parameters first, followed by the base iterator's parameters without its subdirectory
 * and file switches.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.commons.lang.ArrayUtils;

/**
 * This operator loops over files on Google Storage. For each file on the given path a new process is started which is constructed via the nested subprocess in the operator setup.
 */
public class GoogleStorageLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "folder";
	/**
	 * Set in doWork and used as the starting folder when iterate is called with a null parent.
	 */
	private String filePath;

	static {
		// Verify installation of plugin
		PluginInitCloudConnectivity.verifyInstallation();
	}


	/**
	 * Fixed for the operator's lifetime. It supplies the connection parameters, the type check and
	 * the default port transformation.
	 */
	private GoogleServiceConnectionTypeInformationSelector selector = new GoogleServiceConnectionTypeInformationSelector(this, GoogleStorageOperator.ACCEPTED_SERVICES);

	public GoogleStorageLoopFiles(OperatorDescription description) {
		super(description);
		selector.makeDefaultPortTransformation();

		// Apply connection selected metadata rule
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Fail early on known service type mismatch
		ProcessSetupError error = selector.checkConnectionTypeMatch(this);
		if (error != null) {
			throw new UserError(this, "google.selector.service_type_error", error.getMessage());
		}
		filePath = getParameterAsString(PARAMETER_FILE);
		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles, boolean recursive) throws OperatorException {
		if (currentParent == null) {
			// Only the first call starts from the folder parameter; recursive calls pass
			// "bucket/prefix/" strings.
			currentParent = filePath;
		}
		LogService.getRoot().finer("Looping through files in: " + currentParent.toString());
		String dir = (String) currentParent;

		GoogleStorageClient client;
		try {
			// A client is obtained per call, so each recursion level creates and connects its own
			// client.
			GoogleServiceConnection connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "google-cloud-storage");
			client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "google.configuration_read");
		}


		String delimiter = GoogleStorageFile.getDelimiter();
		String bucketName = GoogleStorageFile.getBucketName(dir);

		// E.g. "/data/reports" loses the leading delimiter, the bucket name and the next
		// delimiter, leaving "reports", which gets a trailing delimiter. For "data" alone the
		// folder stays empty and the bucket root is listed.
		String folder = dir;
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}
		if (folder.startsWith(bucketName)) {
			folder = folder.substring(bucketName.length());
		}
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}

		if (!folder.endsWith(delimiter) && !folder.isEmpty()) {
			folder += delimiter;
		}
		try {
			Storage concreteClient = client.createConnection();
			// currentDirectory with a prefix returns only immediate children; subfolders come back
			// as directory blobs.
			Page<Blob> blobs = concreteClient.list(bucketName, Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.prefix(folder));
			for (Blob blob : blobs.iterateAll()) {
				// Do not add the folder itself (with trailing '/')
				if (blob.getName().length() <= folder.length()) {
					LogService.getRoot().finer("Excluding directory entry = " + blob.getName());
					continue;
				}

				if (blob.isDirectory()) {
					// Recurse into sub folders.
					if (recursive) {
						// E.g. blob "reports/2020/" in bucket "data" recurses on
						// "data/reports/2020/", which normalizes back to the prefix
						// "reports/2020/".
						iterate(bucketName + delimiter + blob.getName(), filter, iterateSubDirs, iterateFiles, recursive);
					}
					continue;
				}

				// E.g. "/data/reports/a.csv", whose name is "a.csv".
				String fullPath = delimiter + blob.getBucket() + delimiter + blob.getName();

				GoogleStorageFile file = new GoogleStorageFile(fullPath);

				String fileName = file.getName();

				// Files that fail the filter are skipped before any content is downloaded.
				if (!matchesFilter(filter, fileName, fullPath, folder)) {
					continue;
				}
				// The whole object is read into memory before the iteration step runs.
				byte[] content = blob.getContent();
				BufferedFileObject result = new BufferedFileObject(content);
				doWorkForSingleIterationStep(fileName, fullPath, folder, result);
			}
		} catch (StorageException se) {
			// Storage failures from listing or downloading are wrapped as a UserError; errors from
			// recursive calls are already UserErrors.
			throw new UserError(this, se, "google.storage_exception", se.getMessage());
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		// The selector is created with the operator and cannot be replaced.
		throw new UnsupportedOperationException("Setting new selector for operator of type '" + getClass().getCanonicalName() + "' is not supported.");
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = new ArrayList<>();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Google Storage connection.", "google-cloud-storage");
		// The selector wraps the configurable parameter into the operator's connection parameters.
		parameterTypes.addAll(selector.getConnectionParameterTypes(this, "google-cloud-storage", configurable));

		// The folder is browsed through a file system view bound to this operator, so the chooser
		// uses the operator's connection.
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from Google Storage to iterate over.", new GoogleStorageFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		((ParameterTypeRemoteFile) type).setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		// iterate decides on subfolders only through recursive and passes the two flags along
		// unused, so these base parameters are removed.
		for (Iterator<ParameterType> it = superTypes.iterator(); it.hasNext(); ) {
			ParameterType superType = it.next();
			if ("iterate_over_subdirs".equals(superType.getKey())) {
				it.remove();
			}
			if ("iterate_over_files".equals(superType.getKey())) {
				it.remove();
			}
		}

		parameterTypes.addAll(superTypes);
		return parameterTypes;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds BEFORE_NEW_CONNECTION_MANAGEMENT to the base class's version changes.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
