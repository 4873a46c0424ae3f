/*
 * Uploads the file on the input port to the path in the file parameter on an SMB share, then
 * delivers that remote file and the connection. The upload opens the share through the operator's
 * client and either creates a new file or overwrites an existing one, depending on the overwrite
 * flag. The share's connection is closed afterwards and the written file is reopened for reading
 * through a separate file browser. SMB and I/O failures become upload errors, configuration
 * failures become connection configuration errors.
 */
package com.solrevex.extension.smb.operator;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileBrowser;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.IOTools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Writes the input file to the path given by the file parameter on an SMB share.
 */
public class SMBWriter extends Operator implements ConnectionSelectionProvider {

	private ConnectionInformationSelector selector;
	/**
	 * Accepts only file objects; its metadata passes straight to the output port.
	 */
	private final InputPort fileInput = getInputPorts().createPort("file", FileObject.class);
	private final OutputPort fileOutput = getOutputPorts().createPort("file");
	private static final String PARAMETER_FILE = "file";
	private static final String PARAMETER_OVERWRITE = "overwrite";
	/**
	 * Used for the upload only; closed at the end of each doWork.
	 */
	private final SmbClient smbClient;

	public SMBWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(fileInput, fileOutput);
		this.selector = new ConnectionInformationSelector(this, SmbConstants.TYPE);

		ConnectionUtil.makePortTransformation(selector);
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
		smbClient = new SmbClient();
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInput.getData(FileObject.class);
		ConnectionInformation connInfo = selector.getConnection();
		Map<String, String> connection = ValueProviderHandlerRegistry.getInstance().injectValues(connInfo, this, false);
		// False selects FILE_CREATE, which fails if the target exists; true selects
		// FILE_OVERWRITE_IF, which creates the file or replaces its content. E.g. overwrite off
		// and an existing report.csv raises an SMB error reported as upload_failed.
		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);

		LazyLoadedBufferedStreamObject streamObject;
		// The client is closed when the block ends, whether the upload succeeds or throws.
		try (SmbClient client = smbClient) {
			DiskShare share = smbClient.getShare(connection);
			String path = getParameterAsString(PARAMETER_FILE);
			// Write-only access with all sharing modes; FILE_NON_DIRECTORY_FILE makes a path that
			// names a directory fail.
			try(File writeToFile = share.openFile(
					path,
					EnumSet.of(AccessMask.FILE_WRITE_DATA),
					EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
					SMB2ShareAccess.ALL,
					overwrite? SMB2CreateDisposition.FILE_OVERWRITE_IF : SMB2CreateDisposition.FILE_CREATE,
					EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE))) {
				// The file handle is closed at the end of this block, ending the write before the
				// file is read back.
				OutputStream fileOutputStream = writeToFile.getOutputStream();
				IOTools.copyStreamSynchronously(fileObject.openStream(), fileOutputStream, true);
			}
			// The upload's session connection is closed before the file browser opens the written
			// file.
			if(share.isConnected()) {
				share.getTreeConnect().getSession().getConnection().close();
			}
			// The written file is delivered as the reader delivers a file: opened for reading on a
			// connection of its own.
			SMBFileBrowser browser = new SMBFileBrowser(this);
			// No error supplier is passed for this read.
			streamObject = browser.readFile(browser.openFile(path), null);
		} catch (SMBApiException | IOException e) {
			// SMB and I/O errors from both the upload and the read back carry their message into
			// the user error.
			throw new UserError(this, e, "smb.upload_failed", e.getMessage());
		} catch (InvalidConfigurationException e) {
			throw new UserError(this, e, "error.smb.invalid_connection_conf", e.getMessage());
		}
		// Delivered only after the upload and the read back both succeeded.
		fileOutput.deliver(streamObject);
		ConnectionUtil.deliverConnection(selector, connInfo);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
				"The filename of the file to download from the remote server.", new SMBFileSystemView(this));
		type.setOptional(false);
		types.add(type);
		// Off by default, so existing files are not replaced unless chosen.
		types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Overwrite existing files", false));
		return types;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(final ConnectionInformationSelector selector) {
		this.selector = selector;
	}
}
