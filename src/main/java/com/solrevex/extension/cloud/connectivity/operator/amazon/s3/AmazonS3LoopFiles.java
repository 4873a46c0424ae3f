/*
 * Loops over the objects under one S3 folder, downloads each matching object into memory and runs
 * the nested process once per file. doWork stores the folder parameter and then hands control to
 * AbstractFileIterator. iterate uses that stored folder when it is called with a null parent. It
 * splits the path into bucket and key prefix and lists one delimiter level across all result
 * pages. When recursive is set it descends into each subfolder prefix, and then passes each
 * matching file to doWorkForSingleIterationStep. getParameterTypes drops the inherited
 * subdirectory and file toggles.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * Operator, which loops all files from a specific Amazon S3 folder and reads them as input for the remaining sub-process.
 */
public class AmazonS3LoopFiles extends AbstractFileIterator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "folder";

	static {
		// ensure init routines are executed
		PluginInitCloudConnectivity.verifyInstallation();
	}

	private String filePath;

	public AmazonS3LoopFiles(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// Stored before super.doWork, because iterate falls back to this field whenever its parent
		// argument is null.
		filePath = getParameterAsString(PARAMETER_FILE);

		super.doWork();
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles, boolean recursive)
			throws OperatorException {
		if (currentParent == null) {
			currentParent = filePath;
		}

		String dir = (String) currentParent;

		AmazonS3Connection connection = null;
		try {
			// The adapter is looked up again on every call, including each recursive one.
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, AmazonS3ConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}

		String delimiter = connection.getDelimiter();

		// retrieve bucket and subfolder
		String bucketName = connection.getBucketName(dir);

		// strip the bucket from the path to get the folder prefix
		String folder = dir;

		// Turns a path into a key prefix: "/my-bucket/data/raw" becomes "my-bucket/data/raw", then
		// "/data/raw", then "data/raw", and finally "data/raw/". A bare "my-bucket" leaves "",
		// which lists the bucket root.
		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}

		if (folder.startsWith(bucketName)) {
			folder = folder.substring(bucketName.length());
		}

		if (folder.startsWith(delimiter)) {
			folder = folder.substring(1);
		}

		// a folder always end with a delimiter
		if (!folder.endsWith(delimiter) && !folder.isEmpty()) {
			folder += delimiter;
		}

		try {
			// A new client is built on each call and also stored in the connection, so isConnected
			// is true afterwards.
			AmazonS3 client = connection.createConnection();

			// retrieve files for a specific folder (or its childs)
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(folder).withDelimiter(delimiter);
			ObjectListing listObjects = client.listObjects(listObjectsRequest);

			List<S3ObjectSummary> fullNames = new LinkedList<>();
			List<String> folderNames = new LinkedList<>();

			boolean truncated;
			// The do-while runs at least once and keeps fetching pages while the listing is
			// truncated, so every page is collected.
			do {
				// collect all data
				fullNames.addAll(listObjects.getObjectSummaries());
				folderNames.addAll(listObjects.getCommonPrefixes());

				truncated = listObjects.isTruncated();
				if (truncated) {
					listObjects = client.listNextBatchOfObjects(listObjects);
				}
			} while (truncated);

			// if recursive, dive into folder
			if (recursive) {
				// A prefix such as "data/raw/sub/" is passed as "my-bucket/data/raw/sub/". Because
				// of this, the files in subfolders are processed before the files in this folder.
				for (String folderName : folderNames) {
					iterate(bucketName + delimiter + folderName, filter, iterateSubDirs, iterateFiles, recursive);
				}
			}

			for (S3ObjectSummary sum : fullNames) {
				// Keys that end with the delimiter are folder marker objects, not files.
				if (sum.getKey().endsWith(connection.getDelimiter())) {
					// omit the default folder entry
					continue;
				}

				String fileName = sum.getKey();
				// For the key "data/raw/a.csv", fileName is "data/raw/a.csv" (the whole key),
				// fullPath is "my-bucket/data/raw/a.csv" and parentPath is "data/raw/".
				String fullPath = sum.getBucketName() + delimiter + sum.getKey();
				String parentPath = folder;

				if (matchesFilter(filter, fileName, fullPath, parentPath)) {

					// download the file from Amazon S3
					GetObjectRequest getRequest = new GetObjectRequest(sum.getBucketName(), sum.getKey());
					S3Object file = client.getObject(getRequest);

					// read the content / file
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// The whole object is read into a byte array before the iteration step runs.
					Tools.copyStreamSynchronously(file.getObjectContent(), buffer, true);

					// deliver via the buffered file object
					BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());

					doWorkForSingleIterationStep(fileName, fullPath, parentPath, result);
				}
			}

		} catch (AmazonServiceException ase) {
			// AmazonServiceException is caught before AmazonClientException because it is a
			// subclass of it. The 401, 403 and 404 statuses get specific messages, and 403 and 404
			// name the folder and bucket.
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else if (ase.getStatusCode() == 403) {
				throw new UserError(this, ase, "amazon.request_reject.forbidden", folder, bucketName);
			} else if (ase.getStatusCode() == 404) {
				throw new UserError(this, ase, "amazon.request_reject.not_found", folder, bucketName);
			} else {
				throw new UserError(this, ase, "amazon.request_reject");
			}
		} catch (AmazonClientException ace) {
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		} catch (IOException e) {
			throw new UserError(this, e, "amazon.download_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = new LinkedList<>();

		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, AmazonS3ConnectionConfigurator.TYPE_ID,
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", AmazonS3ConnectionConfigurator.TYPE_ID)));
		ParameterType type;

		type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The name of the folder from Amazon S3 to iterate over.",
				new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		((ParameterTypeRemoteFile) type).setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		parameterTypes.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		Iterator<ParameterType> superTypeIterator = superTypes.iterator();
		// Iterator.remove is used so that entries can be dropped while the list is being
		// traversed.
		while (superTypeIterator.hasNext()) {
			ParameterType superType = superTypeIterator.next();

			if ("iterate_over_subdirs".equals(superType.getKey())) {
				superTypeIterator.remove();
			}

			if ("iterate_over_files".equals(superType.getKey())) {
				superTypeIterator.remove();
			}
		}

		// The connection and folder parameters come first, followed by the remaining inherited
		// ones.
		parameterTypes.addAll(superTypes);
		return parameterTypes;
	}
}
