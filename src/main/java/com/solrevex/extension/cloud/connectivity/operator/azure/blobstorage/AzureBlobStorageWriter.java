package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Uploads a file to Azure Blob Storage
 */
public class AzureBlobStorageWriter extends Operator implements ConnectionSelectionProvider {
	private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");
	private ConnectionInformationSelector selector;

	static {
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/** The parameter key for the connection */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/** The file name of the remote file */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Constructor for the {@link AzureBlobStorageWriter}
	 *
	 * @param description the description of this {@link Operator}
	 */
	public AzureBlobStorageWriter(OperatorDescription description) {
		super(description);
		// The output carries the same metadata as the input, because the file object is passed on
		// unchanged.
		this.getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		this.getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * This method actually uploads the {@code fileInputPort} to Azure Blob Storage.
	 *
	 * @throws OperatorException if the connection could not be established or the file could not be uploaded
	 */
	@Override
	public void doWork() throws OperatorException {
		// The input is fetched before the connection, so a missing input file is reported first.
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureBlobConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-blobstorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}

		String containerName = connection.getContainerName(filePath);
		String fileName = connection.getFileName(filePath);

		// blob names with two consecutive delimiters are rejected
		if (fileName.contains(connection.getDelimiter() + connection.getDelimiter())) {
			// For example, with a "/" delimiter, a name such as "dir//x.csv" stops here before any
			// network access.
			throw new UserError(this, "azure.path_delimiter", fileName);
		}

		try {
			CloudBlobClient client = connection.createConnection();
			CloudBlobContainer container = client.getContainerReference(containerName);

			// Uploading may create the container, so the writer can also create new containers in
			// the account.
			container.createIfNotExists();

			CloudBlockBlob blob = container.getBlockBlobReference(fileName);
			// A length of -1 tells the SDK that the size is unknown, and it reads the stream to
			// its end.
			try (InputStream in = fileObject.openStream()) {
				blob.upload(in, -1);
			}
		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			throw new UserError(this, e, "azure.connection_failed", e.getMessage());
		} catch (StorageException | IOException e) {
			// IOException from opening the input stream is reported as an upload failure, not a
			// connection failure.
			throw new UserError(this, e, "azure.upload_failed", e.getMessage());
		}
		// Only reached after a successful upload, so downstream operators never receive the file
		// when the upload failed.
		fileOutputPort.deliver(fileObject);
	}

	/**
	 * Returns the parameters of this operator.
	 *
	 * @return the parameters of this operator
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage",
				configurable));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename for the file on Azure Blob Storage.", new AzureBlobFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
		selector = connectionSelector;
	}

	/**
	 * Marks the switch to the new connection management as an incompatible version change.
	 *
	 * @return an array of the incompatible version changes
	 */
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
