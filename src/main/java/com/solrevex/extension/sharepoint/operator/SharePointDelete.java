/*
 * Deletes one file from a SharePoint drive. The target comes either from a file object on the
 * "file" port, prefixed with a drive name taken from the parent_path macro, or from the "file"
 * parameter. doWork strips the path, resolves the site and drive IDs through SharepointAppClient,
 * sends a Graph delete for the drive-relative path and then passes the connection on. A metadata
 * rule flags an error when both the file port and the connection input port are connected.
 */
package com.solrevex.extension.sharepoint.operator;

import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.quickfix.DisconnectQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class SharePointDelete extends Operator implements ConnectionSelectionProvider {

    private ConnectionInformationSelector selector;
    private final InputPort fileInputPort = getInputPorts().createPort("file");
    private static final String PARAMETER_FILE = "file";

    public SharePointDelete(OperatorDescription description) {
        super(description);
        selector = new ConnectionInformationSelector(this, "cloud-sharepoint");

        // The file port is required only when the "file" parameter is empty or undefined. For
        // example, with the parameter set to "Documents/a.csv" the port becomes optional.
        fileInputPort.addPrecondition(new SimplePrecondition(fileInputPort, new MetaData(LazyLoadedBufferedStreamObject.class)) {
            @Override
            protected boolean isMandatory() {
                try {
                    String fileParam = getParameterAsString(PARAMETER_FILE);
                    return fileParam == null || fileParam.isEmpty();
                } catch (UndefinedParameterError e) {
                    return true;
                }
            }
        });

        ConnectionUtil.makePortTransformation(selector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
        // This rule is added after the connection check, so both rules run on each metadata pass.
        getTransformer().addRule(new BothFileInputAndConnectionportConnectedSetupRule());
    }

    @Override
    public void doWork() throws OperatorException {


        ConnectionInformation connection = selector.getConnection();
        // Resolves the connection's values into a string map, which SharepointAppClient.getClient
        // uses to build its client.
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connection, this, false);
        String resourceId;

        if (fileInputPort.isConnected()) {

            LazyLoadedBufferedStreamObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedStreamObject.class);
            if (file == null) {
                // The port is connected but holds no data of the expected type, so there is
                // nothing to delete.
                throw new UserError(this, "sharepoint.file.delete_failed");
            }

            // The drive name is the text before the first "/" of parent_path. For example,
            // "Documents/reports" gives "Documents", and resourceId becomes "Documents/a.csv". A
            // parent_path without "/" is taken whole as the drive name.
            String parentPath = getProcess().getMacroHandler().getMacro("parent_path");
            // Without the macro driveName stays null, and resourceId is then just the cloud
            // resource name.
            String driveName = null;
            if (parentPath != null) {
                int slashIndex = parentPath.indexOf("/");
                driveName = slashIndex < 0 ? parentPath : parentPath.substring(0, slashIndex);
            }
            resourceId = file.getCloudResourceName();
            if (driveName != null) {
                resourceId = driveName + "/" + resourceId;
            }

        } else {
            // The parameter value is expected in "drive/path" form, because the steps below treat
            // its first segment as the drive.
            resourceId = getParameterAsString(PARAMETER_FILE);
        }

        try {
            // Leading slashes are removed, so "//Documents/a.csv" becomes "Documents/a.csv".
            resourceId = resourceId.replaceFirst("^/*", "");
            // Drops the first segment, which is the drive. For example, "Documents/reports/a.csv"
            // gives "reports/a.csv", while a path without "/" gives indexOf -1 plus 1, which is 0,
            // and so is kept whole.
            String filePath = resourceId.substring(resourceId.indexOf('/') + 1);
            // Handles a doubled slash after the drive: "Documents//a.csv" first gives "/a.csv" and
            // then "a.csv". Only one further slash is removed.
            if (filePath.indexOf('/') == 0){
                filePath = filePath.substring(filePath.indexOf('/') + 1);
            }

            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();
            String siteID = appClient.getSiteID();
            // The full resourceId, with the drive segment still on it, is passed so that the
            // client can pick the drive from it.
            String driveID = appClient.getDriveIDByPath(resourceId, siteID);

            graphClient.sites(siteID)
                    .drives(driveID).root()
                    .itemWithPath(filePath).buildRequest()
                    .delete();

        } catch (IOException e) {
            // The IOException is turned into the error built by SharepointErrorSupplier for this
            // resourceId and operator.
            LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharepointErrorSupplier.getDefaultDownloadErrorSupplier(resourceId, this);
            throw downloadErrorSupplier.get(e);
        }

        // The connection is delivered only after the delete returns without an exception.
        ConnectionUtil.deliverConnection(selector, connection);
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(selector);

        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from the sharepoint.", new SharepointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        // The parameter's display depends on the connection state of fileInputPort, which the
        // lambda supplies lazily.
        type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));
        types.add(type);

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        selector = connectionInformationSelector;
    }

    /**
     * Reports an error on the connection input port when both inputs are connected, and offers a
     * quick fix for disconnecting each of them.
     */
    protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {
        @Override
        public void transformMD() {
            // The selector or its input port may be missing, so each is checked before isConnected
            // is called.
            if (fileInputPort.isConnected()
                    && getConnectionSelector() != null
                    && getConnectionSelector().getInput() != null
                    && getConnectionSelector().getInput().isConnected()) {

                InputPort connectioninputPort = getConnectionSelector().getInput();
                getConnectionSelector().getInput().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR,
                        connectioninputPort, getQuickFixes(), "delete.both_connected"));

            }
        }

        private List<QuickFix> getQuickFixes() {
            InputPort connectioninputPort = getConnectionSelector().getInput();
            return Arrays.asList(new DisconnectQuickFix(connectioninputPort.getOpposite(), connectioninputPort), new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort));
        }
    }
}
