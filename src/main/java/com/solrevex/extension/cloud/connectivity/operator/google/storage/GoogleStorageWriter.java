/*
 * Operator that uploads an incoming file to Google Cloud Storage through a Google connection and
 * then passes the same file on. The constructor wires the pass-through and connection setup rules.
 * doWork reads the connection and target path from parameters, builds a storage client from the
 * connection and writes the file's bytes as one object named by bucket and file name.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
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
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Uploads the file to the path ("/bucket/folder/name") in Google Cloud Storage.
 */
public class GoogleStorageWriter extends Operator implements GoogleStorageOperator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	static {
		// Runs once, when the class is first initialized, before any instance is built.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	private final InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public GoogleStorageWriter(OperatorDescription description) {
		super(description);
		// During setup the output port carries the input's metadata, which matches the unchanged
		// file that doWork delivers.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		String filePath = getParameterAsString(PARAMETER_FILE);
		GoogleServiceConnection connection;
		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, GoogleServiceConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "google.configuration_read");
		}
		String bucketName = GoogleStorageFile.getBucketName(filePath);
		String fileName = GoogleStorageFile.getFileName(filePath);
		// The stream is closed by try-with-resources even when the upload fails; the whole file is
		// read into memory and sent in a single create call.
		try (InputStream in = fileObject.openStream()) {
			Storage storage = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class).createConnection();
			storage.create(BlobInfo.newBuilder(bucketName, fileName).build(), in.readAllBytes());
		} catch (StorageException | IOException e) {
			// Storage and read errors both become one user error carrying the cause's message.
			throw new UserError(this, e, "google.upload_failed", e.getMessage());
		}
		// Reached only after a successful upload, so a failed run delivers nothing.
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();
		// Adds the parameters that pick a connection of TYPE_ID, the same type doWork asks the
		// handler for.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, GoogleServiceConnectionConfigurator.TYPE_ID,
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Google Storage connection.", GoogleServiceConnectionConfigurator.TYPE_ID)));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The path of the file in Google Storage (/bucket/name).",
				new GoogleStorageFileSystemView(this));
		// Required, since doWork splits this path into bucket and name with no fallback.
		type.setOptional(false);
		parameterTypes.add(type);
		return parameterTypes;
	}
}
