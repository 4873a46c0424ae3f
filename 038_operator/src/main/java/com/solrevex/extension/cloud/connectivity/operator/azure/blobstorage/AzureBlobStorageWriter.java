/*
 * Uploads the file object received at the input port to Azure Blob Storage and passes the same
 * object on unchanged. doWork reads the input, resolves the named connection, splits the target
 * path into container and blob name, and rejects blob names holding a doubled delimiter. It then
 * creates the container if needed and streams the input into a block blob. The input is forwarded
 * only after the upload succeeds, so any failure ends in a user error and nothing is delivered.
 * The parameters mirror those of the reader.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * The Operator AzureBlobStorageWriter uploads a local file, input as {@link FileObject} at the
 * input port, to the Microsoft Azure cloud blobstorage with a connection identified by
 * {@link #PARAMETER_CONNECTION}.
 *
 */
public class AzureBlobStorageWriter extends Operator {

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	/**
	 * Both ports are created in field initializers, so they exist before the constructor links
	 * them with a pass-through rule.
	 */
	private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Default ctor for {@link AzureBlobStorageWriter}
	 * 
	 * @param description
	 */
	public AzureBlobStorageWriter(final OperatorDescription description) {
		super(description);
		// The output's metadata is copied from the input, matching doWork, which delivers the very
		// same object it received.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		// The input is read before the connection is looked up or any network call is made.
		final FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureBlobConnection connection = null;
		final String filePath = getParameterAsString(PARAMETER_FILE);

		try {
			connection = (AzureBlobConnection) ConfigurationManager.getInstance().lookup("cloud-azure-blobstorage",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());

		} catch (final ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}

		final String containerName = connection.getContainerName(filePath);
		final String fileName = connection.getFileName(filePath);
		// A doubled delimiter would form an empty path segment; for example, with delimiter "/"
		// the name "a//b" is rejected before any client is created.
		if (fileName.contains(connection.getDelimiter() + connection.getDelimiter())) {
			throw new UserError(this, "azure.path_delimiter", fileName);
		}

		try {
			final CloudBlobClient client = connection.createConnection();
			final CloudBlobContainer container = client.getContainerReference(containerName);
			// Lets uploads target a container that does not exist yet; an existing container is
			// left as it is.
			container.createIfNotExists();

			// An existing blob with the same name is replaced by the upload.
			final CloudBlockBlob blob = container.getBlockBlobReference(fileName);

			// try-with-resources closes the input stream even when the upload throws.
			try (InputStream in = fileObject.openStream()) {
				// A length of -1 tells the SDK that the length is unknown, so it reads the stream
				// until its end.
				blob.upload(in, -1);
			}
		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			throw new UserError(this, e, "azure.connection_failed", e.getMessage());
		} catch (StorageException | IOException e) {
			// Failures while opening or reading the local stream and errors from the storage
			// service are both reported as upload failures.
			throw new UserError(this, e, "azure.upload_failed", e.getMessage());
		}

		// Reached only after a successful upload, so downstream operators see the input only once
		// it is stored.
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		type.setOptional(false);
		parameterTypes.add(type);

		type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file on Azure Blob Storage.", new AzureBlobFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		return parameterTypes;
	}

}
