/*
 * Deletes one file on an SMB share and then hands the connection on. The target comes from the
 * stream object on the file port when that port is connected, otherwise from the file parameter,
 * and the constructor makes the port required only while that parameter is empty. The deletion
 * runs inside a file browser that is closed before the connection is delivered, and I/O and
 * configuration failures are turned into user errors.
 */
package com.solrevex.extension.smb.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.base.LazyLoadedBufferedFileObject;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileBrowser;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.IOException;
import java.util.List;

/**
 * Operator to delete a resource on a remote SMB share. The resource is taken from the file input port
 * if it is connected, otherwise from the file parameter.
 *
 */
public class SMBDelete extends Operator implements ConnectionSelectionProvider {

    /**
     * Chosen connection; replaced through setConnectionSelector and read when building parameters
     * and delivering the connection.
     */
    private ConnectionInformationSelector selector;
    private final InputPort fileInputPort = getInputPorts().createPort("file");
    private static final String PARAMETER_FILE = "file";

    public SMBDelete(final OperatorDescription description) {
        super(description);
        this.selector = new ConnectionInformationSelector(this, SmbConstants.TYPE);
        // Expects a lazily loaded stream object on the port, but the port only counts as required
        // when no file parameter is set.
        fileInputPort.addPrecondition(new SimplePrecondition(fileInputPort,
                new MetaData(LazyLoadedBufferedStreamObject.class)) {
            @Override
            protected boolean isMandatory() {
                try {
                    String fileParam = SMBDelete.this.getParameterAsString(PARAMETER_FILE);
                    // Null or empty parameter means the port is the only source, e.g. file set to
                    // "" makes the port mandatory.
                    return fileParam == null || fileParam.isEmpty();
                } catch(UndefinedParameterError e) {
                    // An unset parameter is treated like an empty one, so the port stays
                    // mandatory.
                    return true;
                }
            }
        });
        ConnectionUtil.makePortTransformation(selector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    public void doWork() throws OperatorException {
        String resourceId;
        if (fileInputPort.isConnected()) {
            LazyLoadedBufferedStreamObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedStreamObject.class);
            // Connected but without usable data: fail before any SMB connection is opened.
            if (file == null) {
                throw new UserError(this, "smb.file.delete_failed");
            }
            resourceId = file.getCloudResourceName();
        } else {
            resourceId = getParameterAsString(PARAMETER_FILE);
        }

        ConnectionInformation connection;
        // Try-with-resources closes the browser before the connection is delivered; the connection
        // is captured inside so it outlives the block.
        try (SMBFileBrowser smbFileStructure = new SMBFileBrowser(this)) {
            String shareName = ConnectionUtil.getShareName(smbFileStructure.getConnectionDetails());
            connection = smbFileStructure.getConnection();
            boolean success = smbFileStructure.deleteResource(resourceId);
            // A false result is reported as not found, naming both the resource and the share.
            if (!success) {
                throw new UserError(this, "smb.request_reject.not_found", resourceId, shareName);
            }
        } catch (IOException | InvalidConfigurationException e) {
            // The share name exists only inside the try block, so null is passed and the error is
            // built from the resource and this operator.
            LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier = SMBErrorSupplier
                    .getDefaultDownloadErrorSupplier(resourceId, this, null);
            throw downloadErrorSupplier.get(e);
        }
        // Reached only after a successful deletion.
        ConnectionUtil.deliverConnection(selector, connection);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(selector);
        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
                "The filename of the file to download from the remote server.", new SMBFileSystemView(this));
        type.setOptional(false);

        // Makes the parameter depend on whether the file port is connected.
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));

        types.add(type);
        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;
    }
}
