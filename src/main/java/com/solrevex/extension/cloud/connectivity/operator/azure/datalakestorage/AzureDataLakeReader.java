/*
 * Downloads a single file from Azure Data Lake Storage Gen1 into memory and delivers it on the
 * "file" output port. At run time the connection adapter is resolved through
 * ConnectionAdapterHandler, and a new store client is created for each execution. The path is
 * taken from the file parameter as entered, and the metadata rule announces a FileObject on the
 * port before the process runs.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.microsoft.azure.datalake.store.ADLStoreClient;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.util.IOUtils;

/**
 * The Azure Data Lake Storage Gen1 Reader Operator.
 *
 */
public class AzureDataLakeReader extends Operator implements ConnectionSelectionProvider {

	/**
	 * The parameter name for the Azure Data Lake Storage connection.
	 */
	@Deprecated
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * The parameter name for the name of the file to download.
	 */
	public static final String PARAMETER_FILE = "file";


	static {
		// Runs once when the class is loaded, before any instance is constructed.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	/**
	 * Field initializers run before the constructor body, so the port already exists when the
	 * metadata rule below refers to it.
	 */
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Only stored and returned through the ConnectionSelectionProvider methods below.
	 */
	private ConnectionInformationSelector selector;

	/**
	 * Constructor for Azure Data Lake Storage Gen1 Reader.
	 *
	 * @param description the description of the operator
	 */
	public AzureDataLakeReader(OperatorDescription description) {
		super(description);
		// Lets downstream operators see a FileObject on the port during metadata checks, before
		// any download takes place.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		AzureDataLakeConnection connection = null;
		// The path is passed unchanged to getReadStream, with no trimming or prefixing.
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			// A ConfigurationException while resolving the adapter becomes a configuration_read
			// user error, so the code after it runs only with a resolved connection.
			connection = (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-azure-datalakestorage");
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "azure.datalake.configuration_read");
		}
		// Created outside the try block, so only opening and reading the stream are reported as
		// download_failed.
		ADLStoreClient client = connection.createConnection();
		try(InputStream in = client.getReadStream(filePath)) {
			// The entire file is read into a byte array, so memory use grows with the file size.
			byte[] bytes = IOUtils.toByteArray(in);
			BufferedFileObject result = new BufferedFileObject(bytes);
			// Delivery happens inside the try block, so the stream is closed only after the object
			// has been delivered.
			fileOutputPort.deliver(result);
		} catch (IOException e) {
			throw new UserError(this, e, "azure.datalake.download_failed", e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from the inherited list, so the inherited parameters come first, followed by the
		// connection and file parameters.
		List<ParameterType> parameterTypes = super.getParameterTypes();

		final ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Azure Data Lake Storage Gen1 connection.",
				"cloud-azure-datalakestorage");
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-azure-datalakestorage", configurable));

		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from Azure Data Lake Storage. Note that you " +
				"need Read and Execute permissions on the root directory to be able to list its content.",
				new AzureDataLakeFileSystemView(this));
		// The file parameter is required and shown in the standard, non-expert view.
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
