/*
 * Downloads the single S3 object named by the file parameter and delivers it as an in-memory file
 * object on the "file" output port. The constructor registers a metadata rule so that the port
 * advertises a FileObject. doWork resolves the connection and splits the path into bucket and key
 * with getBucketName and getFileName. It then builds a fresh client, buffers the whole object and
 * maps SDK failures to user errors keyed by HTTP status.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Operator, which reads a file from Amazon S3.
 */
public class AmazonS3Reader extends Operator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	static {
		// ensure init routines are executed
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Created in the field initializer so the port already exists when the constructor attaches
	 * its metadata rule.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public AmazonS3Reader(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
	}

	@Override
	public void doWork() throws OperatorException {
		AmazonS3Connection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);

		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, AmazonS3ConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "amazon.configuration_read");
		}

		// For "/my-bucket/data/a.csv" with delimiter "/", the bucket is "my-bucket" and the key is
		// "data/a.csv". A path that names only a bucket yields the key "".
		String bucketName = connection.getBucketName(filePath);
		String fileName = connection.getFileName(filePath);

		try {
			// A new client is built on every run and also replaces the client stored in the
			// connection.
			AmazonS3 client = connection.createConnection();

			// download the file from Amazon S3
			GetObjectRequest getRequest = new GetObjectRequest(bucketName, fileName);
			S3Object file = client.getObject(getRequest);

			// read the content / file
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The whole object is held in memory, so its size is limited by the available heap.
			Tools.copyStreamSynchronously(file.getObjectContent(), buffer, true);

			// deliver via the buffered file object
			BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			fileOutputPort.deliver(result);

		} catch (AmazonServiceException ase) {
			// The specific 401, 403 and 404 messages come first, and 403 and 404 report the key
			// and bucket. Any other service status gets the generic rejection message.
			if (ase.getStatusCode() == 401) {
				throw new UserError(this, ase, "amazon.request_reject.unauthorized");
			} else if (ase.getStatusCode() == 403) {
				throw new UserError(this, ase, "amazon.request_reject.forbidden", fileName, bucketName);
			} else if (ase.getStatusCode() == 404) {
				throw new UserError(this, ase, "amazon.request_reject.not_found", fileName, bucketName);
			} else {
				throw new UserError(this, ase, "amazon.request_reject");
			}
		} catch (AmazonClientException ace) {
			// This is reached only for client-side failures, because service errors were already
			// caught by the subclass handler above.
			throw new UserError(this, ace, "amazon.connection_failed", ace.getMessage());
		} catch (IOException e) {
			throw new UserError(this, e, "amazon.download_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The inherited parameters come first here, and the connection and file parameters are
		// appended after them.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, AmazonS3ConnectionConfigurator.TYPE_ID,
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", AmazonS3ConnectionConfigurator.TYPE_ID)));
		ParameterType type;

		type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from Amazon S3.", new AmazonS3FileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		return parameterTypes;
	}
}
