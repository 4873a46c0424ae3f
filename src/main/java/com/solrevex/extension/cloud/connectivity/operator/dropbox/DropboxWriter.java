/*
 * Operator that uploads its input file to a Dropbox path and passes that same file object on
 * unchanged. doWork resolves the selected connection, reuses its client when one exists and
 * otherwise creates one, then uploads in overwrite mode. Configuration errors, Dropbox errors and
 * stream errors become distinct UserErrors. The file parameter gets a chooser that browses the
 * same account.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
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
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Uploads the file to the path in the Dropbox account, replacing a file there.
 */
public class DropboxWriter extends Operator {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_FILE = "file";

	static {
		// Runs once when the class loads, before any writer is created.
		PluginInitCloudConnectivity.verifyInstallation();
	}

	private final InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	public DropboxWriter(OperatorDescription description) {
		super(description);
		// Gives the output port the metadata of the input during design time, matching the
		// unchanged delivery in doWork.
		getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInputPort.getData(FileObject.class);
		String file = getParameterAsString(PARAMETER_FILE);
		// Paths without a leading separator are made absolute, e.g. "reports/a.csv" becomes
		// DROPBOX_FILE_SEPARATOR + "reports/a.csv".
		if (!file.startsWith(DropboxConnection.DROPBOX_FILE_SEPARATOR)) {
			file = DropboxConnection.DROPBOX_FILE_SEPARATOR + file;
		}
		DropboxConnection connection;
		try {
			connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, DropboxConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "cloud.dropbox.configuration_error");
		}
		// The input stream is closed when the upload ends, whether or not it succeeded.
		try (InputStream in = fileObject.openStream()) {
			// An existing client of the connection is reused; otherwise one is created for this
			// upload.
			DbxClientV2 client = connection.getClientInstance() != null ? connection.getClientInstance() : connection.createClient();
			// OVERWRITE replaces a file already at that path instead of failing or renaming.
			client.files().uploadBuilder(file).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
		} catch (DbxException e) {
			// Unlike configuration errors, these UserErrors carry only the message, not the cause.
			throw new UserError(this, "cloud.dropbox.connection_failed", e.getMessage());
		} catch (IOException e) {
			throw new UserError(this, "cloud.dropbox.upload_failed", e.getMessage());
		}
		// Reached only after a successful upload; the delivered object is the input itself.
		fileOutputPort.deliver(fileObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The connection parameter comes wrapped by getConnectionParameters for the Dropbox type
		// id.
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, DropboxConnectionConfigurator.TYPE_ID,
				new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Dropbox connection.", DropboxConnectionConfigurator.TYPE_ID)));
		// The chooser view is tied to this operator so it browses the connection currently
		// selected in its parameters.
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The path of the file in Dropbox.", new DropboxFileSystemView(this));
		type.setOptional(false);
		types.add(type);
		return types;
	}
}
