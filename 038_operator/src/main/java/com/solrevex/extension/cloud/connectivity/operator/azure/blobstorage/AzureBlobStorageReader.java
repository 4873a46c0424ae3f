/*
 * Downloads one blob from Azure Blob Storage into memory and offers it as a file object at the
 * operator's single output port. doWork reads the file parameter and resolves the named connection
 * through the configuration manager under the type id "cloud-azure-blobstorage". It lets that
 * connection split the path into a container name and a blob name, then opens a client, fetches
 * the blob from the server and downloads it into a byte buffer before delivering it.
 * getParameterTypes declares the two required parameters that doWork reads.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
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
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * The Operator AzureBlobStorageReader downloads a remote file, which is identified by
 * {@link #PARAMETER_FILE}, from the Microsoft Azure cloud blobstorage with a connection identified
 * by {@link #PARAMETER_CONNECTION}. The File is buffered in the operator and provides as
 * {@link FileObject} at the output port.
 *
 */
public class AzureBlobStorageReader extends Operator {

	static {
		// Runs once when the class is loaded, so the installation check happens before any reader
		// can be constructed.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	/**
	 * Field initializers run after the superclass constructor returns, so the port exists before
	 * the constructor body registers its metadata rule for it.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Default ctor for {@link AzureBlobStorageReader}
	 * 
	 * @param description
	 */
	public AzureBlobStorageReader(final OperatorDescription description) {
		super(description);
		// Announces a brand-new FileObject on the output port at metadata time, since the
		// delivered file is not derived from any input.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
	}

	@Override
	public void doWork() throws OperatorException {
		AzureBlobConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);

		try {
			// The type id must match the configurator's TYPE_ID for the lookup to find the
			// connection; a failed lookup is rethrown as a user error, so connection is never used
			// while still null.
			connection = (AzureBlobConnection) ConfigurationManager.getInstance().lookup("cloud-azure-blobstorage",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());

		} catch (final ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}

		// Container and blob name both come from the same path string; how the path is split is
		// decided by the connection.
		final String containerName = connection.getContainerName(filePath);
		final String fileName = connection.getFileName(filePath);

		try {
			final CloudBlobClient client = connection.createConnection();
			final CloudBlobContainer container = client.getContainerReference(containerName);
			// Asks the server for the existing blob, so a blob that cannot be found surfaces as a
			// StorageException here, before any download starts.
			final CloudBlob fileObject = container.getBlobReferenceFromServer(fileName);
			// The whole blob is held in memory, so the heap must fit its full size before it is
			// wrapped and delivered.
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			fileObject.download(buffer);
			final FileObject result = new BufferedFileObject(buffer.toByteArray());
			fileOutputPort.deliver(result);
		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			// URI, key and unchecked failures are reported as connection problems, carrying the
			// original message.
			throw new UserError(this, e, "azure.connection_failed", e.getMessage());
		} catch (final StorageException e) {
			// Errors returned by the storage service are reported separately as download failures.
			throw new UserError(this, e, "azure.download_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		type.setOptional(false);
		parameterTypes.add(type);

		// The remote-file type lets the user browse Azure paths through a file-system view built
		// on this operator.
		type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from Azure Blob Storage.",
				new AzureBlobFileSystemView(this));
		type.setOptional(false);
		// Non-expert, so the path is shown among the normal parameters.
		type.setExpert(false);
		parameterTypes.add(type);

		return parameterTypes;
	}

}
