package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DescribeKeyRequest;
import com.amazonaws.services.kms.model.NotFoundException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.KMSEncryptionMaterials;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The {@link AmazonS3Connection} represents a connection for Amazon S3. It holds the connection
 * details, creates clients and caches bucket and folder listings.
 */
public class AmazonS3Connection extends ConnectionAdapter {

	/**
	 * Last client built by createConnection(); non-null means connected, and this class never
	 * resets it to null.
	 */
	private AmazonS3 client;
	/**
	 * Set as a side effect of every client creation, including the test action's; null when no KMS
	 * key is configured.
	 */
	private AWSKMS kms;

	public static final String AMAZON_S3_FOLDER_NAME = "Amazon S3";

	/**
	 * Single-folder cache: getFiles() reuses listOfLastFiles only when it is called again with
	 * exactly lastFolderName. All three cache fields are guarded by LOCK.
	 */
	private List<AmazonS3File> listOfBuckets;
	private List<AmazonS3File> listOfLastFiles;
	private String lastFolderName;
	private TestConfigurableAction testAction;
	private List<ConfigurableAction> actionList;
	private Object LOCK = new Object();

	public AmazonS3Connection() {
		super();

		// Builds its own client, so a test does not replace the client the operators use; it does
		// update kms.
		testAction = new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				ActionResult.Result result = null;
				String message = null;

				try {
					// try to connect and retrieve the account owner
					AmazonS3 testClient = createConnectionInstance();
					testClient.getS3AccountOwner();

					// kms was just set by createConnectionInstance() above, so this checks the key
					// that is currently configured.
					if (kms != null) {
						String kmsKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_KMS_KEY);
						kms.describeKey(new DescribeKeyRequest().withKeyId(kmsKey));
					}

					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.success.label");
				} catch (NotFoundException e) {
					// we don't show too much details
					result = ActionResult.Result.FAILURE;
					// NotFoundException is a subclass of AmazonServiceException, so its catch must
					// stay first; describeKey raises it when the key is not found.
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure_kms_not_found.label");
				} catch (AmazonServiceException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.amazon.test_connection.failure.label", e.getMessage());
				}

				return new SimpleActionResult(message, result);
			}
		};

	}

	/**
	 * Clears the cache.
	 */
	@Override
	public void clearCache() {
		// Caches are only filled while connected, so otherwise there is nothing to drop.
		if (isConnected()) {
			synchronized (LOCK) {
				listOfBuckets = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	/**
	 * Tests if there is any connection at any time.
	 *
	 * @return <code>true</code> if there is a connection; <code>false</code> otherwise
	 */
	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Creates a connection to the Amazon S3 web service.
	 *
	 * @return the connection
	 * @throws com.amazonaws.AmazonServiceException
	 *             if something fails
	 */
	public AmazonS3 createConnection() throws AmazonServiceException {
		client = createConnectionInstance();
		return client;
	}

	/**
	 * Builds a new client from the current parameters without storing it. A null or blank KMS key
	 * yields a plain S3 client. Otherwise it yields an encryption client using KMS with that key,
	 * and the KMS client gets the same credentials and region.
	 */
	private AmazonS3 createConnectionInstance() throws AmazonServiceException {
		String accessKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_ACCESS_KEY_ID);
		String secretKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_SECRET_KEY);
		String region = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_REGION);
		String kmsKey = getParameter(AmazonS3ConnectionConfigurator.PARAMETER_KMS_KEY);

		AWSStaticCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));

		if (kmsKey != null && !kmsKey.trim().isEmpty()) {
			// connection with kms
			AWSKMSClientBuilder kmsBuilder = AWSKMSClientBuilder.standard();
			kmsBuilder.setCredentials(awsCredentialsProvider);
			kmsBuilder.setRegion(region);

			kms = kmsBuilder.build();
		} else {
			// no kms support
			kms = null;
		}

		if (kms != null) {
			AmazonS3EncryptionClientBuilder s3Builder = AmazonS3EncryptionClientBuilder.standard();
			s3Builder.setCredentials(awsCredentialsProvider);
			s3Builder.setRegion(region);
			s3Builder.setKms(kms);
			s3Builder.setEncryptionMaterials(new StaticEncryptionMaterialsProvider(new KMSEncryptionMaterials(kmsKey)));
			return s3Builder.build();
		} else {
			// without kms
			AmazonS3ClientBuilder s3Builder = AmazonS3ClientBuilder.standard();
			s3Builder.setCredentials(awsCredentialsProvider);
			s3Builder.setRegion(region);
			return s3Builder.build();
		}
	}

	/**
	 * Retrieves the delimiter character which splits files and folders, for example a '/'.
	 *
	 * @return the delimiter character
	 */
	public char getDelimiterChar() {
		// Only the first character counts, so the parameter must not be empty; "/" gives '/'.
		return getParameter(AmazonS3ConnectionConfigurator.PARAMETER_DELIMITER).charAt(0);
	}

	/**
	 * Gets the delimiter converted to a string.
	 *
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/**
	 * Retrieves the KMS key which is used to encrypt/decrypt the S3 storage.
	 *
	 * @return the kms key or <code>null</code> if there is no such configured
	 */
	public String getKMSKey() {
		return getParameter(AmazonS3ConnectionConfigurator.PARAMETER_KMS_KEY);
	}

	/**
	 * Retrieves the buckets known at this time.
	 *
	 * @throws AmazonClientException
	 *             If the requests could not be handled successfully.
	 * @return A {@link List} of all known buckets which are {@link AmazonS3File}s
	 */
	public List<AmazonS3File> getBuckets() throws AmazonClientException {
		synchronized (LOCK) {
			// Buckets are fetched once and kept until clearCache(). When not connected, nothing is
			// cached and an empty list is returned.
			if (listOfBuckets == null && isConnected()) {
				listOfBuckets = new LinkedList<>();

				for (Bucket bucket : client.listBuckets()) {
					// Example: bucket "sales" with '/' becomes "/Amazon S3/sales".
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucket.getName(), true);
					file.setLastModified(bucket.getCreationDate().getTime());
					listOfBuckets.add(file);
				}
			}
			if (listOfBuckets != null) {
				// Return a copy so callers cannot change the cache.
				return new LinkedList<>(listOfBuckets);
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Retrieves all files and folders for the given path. The path is just the full path of the
	 * file.
	 *
	 * @param path
	 *            the full path, including file name
	 * @return a {@link List} of {@link AmazonS3File}s
	 * @throws AmazonClientException
	 *             if something goes wrong during the retrieval of the files
	 */
	public List<AmazonS3File> getFiles(String path) throws AmazonClientException {
		if (!isConnected()) {
			return Collections.emptyList();
		}

		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}

		synchronized (LOCK) {
			// A repeated call with the same path makes no request and returns the cached list
			// instance.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}

			String bucketName = getBucketName(path);
			String subfolder = getFileName(path);

			// a folder always end with a delimiter
			if (!"".equals(subfolder)) {
				// Example: "sales/data/in" gives the prefix "data/in/"; a bare bucket keeps the
				// empty prefix and lists the bucket root.
				subfolder += getDelimiter();
			}

			List<AmazonS3File> files = new LinkedList<>();

			// retrieve files for a specific folder (or its childs)
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(subfolder).withDelimiter(getDelimiter());
			ObjectListing objects = client.listObjects(listObjectsRequest);

			boolean onceMore = true;
			// onceMore makes the body run for the first page even when it is not truncated; each
			// truncated page fetches the next one until the last page is processed.
			while (objects.isTruncated() || onceMore) {
				// add a folder entry for each recognized sub-folder
				for (String folder : objects.getCommonPrefixes()) {
					if (folder.endsWith(getDelimiter())) {
						// Common prefixes are full keys ending in the delimiter, e.g. "data/in/",
						// which becomes the folder "/Amazon S3/sales/data/in".
						folder = folder.substring(0, folder.length() - 1);
					}

					files.add(new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucketName + getDelimiterChar() + folder, true));
				}

				// now add the files within this subfolder
				for (S3ObjectSummary os : objects.getObjectSummaries()) {
					// Keys ending in the delimiter are folder marker objects, such as the prefix
					// "data/in/" itself.
					if (os.getKey().endsWith(getDelimiter())) {
						// omit the default folder entry
						continue;
					}

					// add this file into the list
					AmazonS3File file = new AmazonS3File(getDelimiterChar() + AMAZON_S3_FOLDER_NAME + getDelimiterChar() + bucketName + getDelimiterChar() + os.getKey(), false);
					file.setLastModified(os.getLastModified().getTime());
					file.setSizeInBytes(os.getSize());
					files.add(file);
				}

				if (objects.isTruncated()) {
					objects = client.listNextBatchOfObjects(objects);
				} else {
					onceMore = false;
				}
			}

			// Only the latest folder is cached; a new path replaces it.
			lastFolderName = path;
			listOfLastFiles = files;

			return files;
		}
	}

	/**
	 * Checks if the parent of a specific path does exist.
	 *
	 * @param path
	 *            the path to check
	 * @return <code>true</code> if the parent does exist; <code>false</code> otherwise
	 */
	public boolean checkIfParentExists(String path) {
		if (!isConnected() || path == null || "".equals(path.trim())) {
			return false;
		}

		synchronized (LOCK) {
			String bucketName = getBucketName(path);
			String subfolder = getFileName(path);

			// this is only a bucket: parent is root
			if (subfolder.isEmpty() || subfolder.equals(getDelimiter())) {
				// A path naming only the bucket, or the bucket plus a delimiter, reports no
				// parent.
				return false;
			}

			// determine the path of the parent
			int index = subfolder.lastIndexOf(getDelimiterChar());
			// Example: "data/in/a.csv" yields the parent prefix "data/in/". "a.csv" has no
			// delimiter and yields the empty prefix, which is the bucket root.
			subfolder = index == -1 ? "" : subfolder.substring(0, index);

			// a folder always end with a delimiter
			if (!"".equals(subfolder)) {
				subfolder += getDelimiter();
			}

			try {
				// retrieve files for a specific folder (or its childs)
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withPrefix(subfolder).withDelimiter(getDelimiter());
				// Only the first page is read, because any one entry under the prefix is enough.
				ObjectListing objects = client.listObjects(listObjectsRequest);

				// anything found means parent exists
				int count = 0;
				count += objects.getCommonPrefixes().size();
				count += objects.getObjectSummaries().size();

				if (count > 0) {
					return true;
				}
			} catch (AmazonClientException e) {
				// nothing to do if this happens
			}
		}

		// Listing failures, e.g. a missing bucket or missing rights, end here and count as no
		// parent.
		return false;
	}

	/**
	 * Retrieves a {@link TestConfigurableAction}, relevant for the configuration GUI.
	 */
	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	/**
	 * Retrieves a list of available {@link ConfigurableAction}s, relevant for the configuration GUI.
	 */
	@Override
	public Collection<ConfigurableAction> getActions() {
		return actionList;
	}

	@Override
	public String getTypeId() {
		return AmazonS3ConnectionConfigurator.TYPE_ID;
	}

	/**
	 * Retrieves the bucket name from the given path.
	 *
	 * @param path
	 *            the filename to read the bucket from
	 * @return the bucket name
	 */
	public String getBucketName(String path) {
		// One leading delimiter is dropped and the bucket is the first segment. Example:
		// "/sales/data/a.csv" gives "sales", and "sales" alone gives "sales".
		if(path.startsWith(getDelimiter()))
			path = path.substring(1);

		int index = path.indexOf(getDelimiter());

		if (index > 0) {
			return path.substring(0, index);
		}

		return path;
	}

	/**
	 * Retrieves the file name (the part after the bucket) from the given path.
	 *
	 * @param path
	 *            the path to read the file name from
	 * @return the file name
	 */
	public String getFileName(String path) {
		// Uses the same split as getBucketName(): "/sales/data/a.csv" gives "data/a.csv", and a
		// path without a further delimiter gives "".
		if(path.startsWith(getDelimiter()))
			path = path.substring(1);

		int index = path.indexOf(getDelimiter());

		if (index > 0) {
			return path.substring(path.indexOf(getDelimiter()) + 1);
		}

		return "";
	}


}
