/*
 * Reads the file named by the file parameter from an SMB share and delivers it on the file port as
 * a lazily loaded stream object, then delivers the connection. The connection values are resolved
 * first so the share name can be cut from the URL for error messages. Read failures are turned
 * into user errors by the supplier built from the path, this operator and that share name.
 */
package com.solrevex.extension.smb.operator;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.File;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.base.FileOutputRuleFactory;
import com.solrevex.extension.smb.base.LazyLoadedBufferedFileObject;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileBrowser;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This operator reads the file given by the file parameter from an SMB share.
 */

public class SMBReader extends Operator implements ConnectionSelectionProvider {

	private static final String PARAMETER_FILE = "file";
	private ConnectionInformationSelector selector;
	/**
	 * Its output metadata comes from the file output rule added in the constructor.
	 */
	private final OutputPort out = getOutputPorts().createPort("file");
	public SMBReader(OperatorDescription description) {
		super(description);
		// Declares the output as a file from SMB file storage.
		getTransformer().addRule(FileOutputRuleFactory.create(out, SmbConstants.SMB_FILE_STORAGE));

		this.selector = new ConnectionInformationSelector(this, SmbConstants.TYPE);
		ConnectionUtil.makePortTransformation(selector);
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}

	@Override
	public void doWork() throws OperatorException {

		ConnectionInformation connection = selector.getConnection();
		// Values are looked up under group-qualified keys such as basic.url.
		Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connection, this, false);

		String path = getParameterAsString(PARAMETER_FILE);
		// smb://host/share split by "/" puts the share name at index 3
		String[] urlDetails = connectionDetails.get(SmbConstants.SETUP_GROUP + "." + SmbConstants.KEY_URL).split("/");
		LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier = SMBErrorSupplier.getDefaultDownloadErrorSupplier(
				path, this, urlDetails[3]);
		try {
			SMBFileBrowser smbFileBrowser = new SMBFileBrowser(this);
			// Opening and reading share one browser; the supplier maps errors raised while
			// reading.
			File file = smbFileBrowser.openFile(path);
			LazyLoadedBufferedStreamObject object = smbFileBrowser.readFile(file, downloadErrorSupplier);
			// Delivered only when reading succeeds.
			out.deliver(object);
		} catch (InvalidConfigurationException | SMBApiException | IOException exception) {
			// Configuration, SMB and I/O failures all become the error built for this path and
			// share.
			throw downloadErrorSupplier.get(exception);
		}
		// The connection is passed on only after the file was delivered.
		ConnectionUtil.deliverConnection(selector, connection);
	}

	/**
	 * This method lists the connection parameters and the file parameter.
	 *
	 * @return the list of input parameters.
	 */

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(selector);

		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from the remote server.", new SMBFileSystemView(this));
		// Required, primary and not expert, so it shows among the main parameters.
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);

		types.add(type);
		return types;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return this.selector;
	}

	@Override
	public void setConnectionSelector(final ConnectionInformationSelector connectionSelector) {
		this.selector = connectionSelector;
	}
}
