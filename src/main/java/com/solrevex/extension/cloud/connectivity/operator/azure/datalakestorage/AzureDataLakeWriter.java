/*
 * Uploads the FileObject from the "file" input port to a path in Azure Data Lake Storage Gen1,
 * replacing any file already stored there. The same object is then passed on unchanged through the
 * output port. The connection adapter is resolved through ConnectionAdapterHandler on each
 * execution, and a new store client is created for the upload. A pass-through rule copies the
 * input's metadata to the output before the process runs.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.IfExists;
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
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * The Azure Data Lake Storage Gen1 Writer Operator.
 *
 */
public class AzureDataLakeWriter extends Operator implements ConnectionSelectionProvider {


	static {
		// Runs once when the class is loaded, before any instance is constructed.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * The parameter name for the Azure Data Lake Storage connection.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The parameter name for the name of the file to be uploaded.
	 */
	public static final String PARAMETER_FILE = "file";

	/**
	 * Accepts only FileObject data; the constructor wires this port to the output port below.
	 */
	private final InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Only stored and returned through the ConnectionSelectionProvider methods below.
	 */
	private ConnectionInformationSelector selector;

	/**
	 * Constructor for Azure Data Lake Storage Gen1 Writer.
	 *
	 * @param description the description of the operator
	 */
	public AzureDataLakeWriter(OperatorDescription description) {
		super(description);
		// Copies the input metadata to the output, which matches doWork delivering the same object
		// it received.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// The input is fetched before the connection is resolved, so a missing input fails before
		// any remote work begins.
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		AzureDataLakeConnection connection = null;
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			connection = (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-datalakestorage");
		} catch (ConfigurationException e) {
			// A failure to read the connection configuration stops the upload before any client is
			// created.
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}
		try {
			ADLStoreClient client = connection.createConnection();
			// OVERWRITE replaces an existing file at the path. The two resources close in reverse
			// order: the input stream first, then the remote output stream.
			try (OutputStream out = client.createFile(filePath, IfExists.OVERWRITE); InputStream in = fileObject.openStream()) {
				// The whole input is buffered into one byte array and written in a single call, so
				// memory use grows with the file size.
				out.write(IOUtils.toByteArray(in));
			}
		} catch (IOException e) {
			// Any IOException from creating, writing or closing the remote file is reported as
			// upload_failed, with the underlying message.
			throw new UserError(this, e, "azure.datalake.upload_failed", e.getMessage());
		}
		// Reached only after a successful upload; the original object is passed on, not a copy
		// read back from storage.
		fileOutputPort.deliver(fileObject);
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		final ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Azure Data Lake Storage Gen1 connection.",
				"cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable));

		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename for the file on Azure Data Lake Storage. Note that you " +
				"need Read and Execute permissions on the root directory to be able to list its content.",
				new AzureDataLakeFileSystemView(this));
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
		this.selector = connectionSelector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the connection-management change to the inherited incompatible versions.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
