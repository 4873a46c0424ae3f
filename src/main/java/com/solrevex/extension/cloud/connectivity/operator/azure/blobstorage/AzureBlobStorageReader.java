/*
 * Downloads one blob from Azure Blob Storage and delivers its bytes on the "file" output port.
 * doWork resolves the connection adapter from the operator's parameters and has it split the file
 * parameter into a container name and a blob name. It then reads the blob through the Azure
 * Storage client into memory. getParameterTypes declares the connection parameters and a required
 * remote-file parameter whose chooser browses the storage. The connection framework sets and reads
 * the selector field through the selector getter and setter.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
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
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Downloads a file from Azure Blob Storage.
 */
public class AzureBlobStorageReader extends Operator implements ConnectionSelectionProvider {

	/**
	 * Created while the instance initializes, so the port already exists when the constructor
	 * registers the metadata rule that refers to it.
	 */
	private OutputPort fileOutputPort = getOutputPorts().createPort("file");
	/**
	 * Stored for the connection framework through setConnectionSelector and returned by
	 * getConnectionSelector; nothing else in this class reads it.
	 */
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
	 * Constructor for the {@link AzureBlobStorageReader}
	 *
	 * @param description the description of this {@link Operator}
	 */
	public AzureBlobStorageReader(OperatorDescription description) {
		super(description);
		// Declares the port's output as a newly generated FileObject, since the operator produces
		// the file rather than passing one through.
		this.getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
		this.getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * This method actually downloads the file from Azure Blob Storage
	 *
	 * @throws OperatorException if the connection could not be established or the file could not be downloaded
	 */
	@Override
	public void doWork() throws OperatorException {
		AzureBlobConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			// Looks up the adapter under the deprecated "connection" key with type id
			// "cloud-azure-blobstorage"; an unreadable configuration becomes the
			// azure.configuration_read user error.
			connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-blobstorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.configuration_read");
		}

		// Both names come from the same parameter value, split by the connection.
		String containerName = connection.getContainerName(filePath);
		String fileName = connection.getFileName(filePath);


		try {
			CloudBlobClient client = connection.createConnection();
			CloudBlobContainer container = client.getContainerReference(containerName);

			// Fetches the blob's properties from the server, so a missing blob fails here with a
			// StorageException, reported as azure.download_failed.
			CloudBlob fileObject = container.getBlobReferenceFromServer(fileName);

			// The whole blob is held in memory; a 100 MB blob needs about that much heap, and
			// briefly twice that while toByteArray copies it.
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			fileObject.download(buffer);
			final BufferedFileObject result = new BufferedFileObject(buffer.toByteArray());
			fileOutputPort.deliver(result);
		} catch (URISyntaxException | InvalidKeyException | RuntimeException e) {
			// Malformed URIs, invalid keys and unchecked failures map to azure.connection_failed,
			// and storage errors below map to azure.download_failed; both carry the cause message.
			throw new UserError(this, e, "azure.connection_failed", e.getMessage());
		} catch (StorageException e) {
			throw new UserError(this, e, "azure.download_failed", e.getMessage());
		}
	}


	/**
	 * Returns a list of the parameters of this {@link Operator}.
	 *
	 * @return a list of the parameters of this {@link Operator}
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"The Azure Blob Storage connection.", "cloud-azure-blobstorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-blobstorage",
				configurable));
		// The chooser lists remote entries through an AzureBlobFileSystemView bound to this
		// operator; the parameter is required and shown outside expert mode.
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from Azure Blob Storage.", new AzureBlobFileSystemView(this));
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

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the new-connection-management marker to the inherited list; the cast holds
		// because ArrayUtils.add builds its result with the input array's component type.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}
}
