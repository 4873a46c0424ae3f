/*
 * Downloads one file from a SharePoint document library and delivers it on the file output port as
 * a lazily loaded stream object. The file parameter holds the path with the drive name as its
 * first segment. getInputStream strips leading slashes, looks up site and drive through the app
 * client and requests the content of the rest of the path. Failures become UserErrors built by a
 * single SharepointErrorSupplier bound to that path, and the connection is delivered only after
 * the file has been.
 */
package com.solrevex.extension.sharepoint.operator;

import com.azure.core.exception.ClientAuthenticationException;
import com.microsoft.aad.msal4j.MsalServiceException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.FileOutputRuleFactory;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

public class SharePointReader extends Operator implements ConnectionSelectionProvider {

    /**
     * Created in the constructor for connections of type cloud-sharepoint; setConnectionSelector
     * can replace it.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    /**
     * Port named file that carries the downloaded LazyLoadedBufferedStreamObject.
     */
    private final OutputPort out = getOutputPorts().createPort("file");

    private static final String PARAMETER_FILE = "file";

    public SharePointReader(OperatorDescription description) {
        super(description);
        getTransformer().addRule(FileOutputRuleFactory.create(out, "Sharepoint File Storage"));

        // Created here, after the output rule; the port transformation and the connection check
        // rule below are both built from it.
        connectionInformationSelector = new ConnectionInformationSelector(this, "cloud-sharepoint");
        ConnectionUtil.makePortTransformation(connectionInformationSelector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * This is the method that is called upon execution. Retrieves the graph client using the information from the connection and downloads the
     * given file in stream and then delivers it to the output port
     */
    @Override
    public void doWork() throws UserError {

        ConnectionInformation connection = connectionInformationSelector.getConnection();
        // Values from the selected connection are injected into the map the app client is built
        // from.
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connection, this, false);

        String path = getParameterAsString(PARAMETER_FILE);
        // One supplier serves the request here and is also handed to the stream object, so both
        // build errors against the same path.
        LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharepointErrorSupplier.getDefaultDownloadErrorSupplier(path, this);
        try {
            InputStream inputStream = getInputStream(path, connectionDetails, downloadErrorSupplier);
            LazyLoadedBufferedStreamObject fileObject = new LazyLoadedBufferedStreamObject(inputStream, path, downloadErrorSupplier);
            out.deliver(fileObject);
        }catch (MsalServiceException | ClientException | ClientAuthenticationException exception) {
            throw downloadErrorSupplier.get(exception);
        }

        // Not reached when the download throws.
        ConnectionUtil.deliverConnection(connectionInformationSelector, connection);
    }

    /**
     * Uses the graph client to retrieve the content stream of the given file.
     *
     * @param completePathOfFile the path of the file, starting with the drive
     * @param connectionDetails the injected connection values
     * @param downloadErrorSupplier creates the error thrown when the download fails
     * @return the content stream of the file
     * @throws UserError if the connection or the download fails
     */
    protected InputStream getInputStream(String completePathOfFile, Map<String, String> connectionDetails, LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier) throws UserError {
        try {
            // Example: "/Documents/a/b.csv" becomes "Documents/a/b.csv", then filePath "a/b.csv".
            // A path with no slash keeps its whole text, because indexOf gives -1 and the
            // substring starts at 0.
            completePathOfFile = completePathOfFile.replaceFirst("^/*", "");
            String filePath = completePathOfFile.substring(completePathOfFile.indexOf('/') + 1);
            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();

            String siteID = appClient.getSiteID();
            // The drive ID is looked up from the whole trimmed path, while the item path below has
            // the drive segment removed.
            String driveID = appClient.getDriveIDByPath(completePathOfFile, siteID);

            // requireNonNull turns a null site builder into a NullPointerException at this point
            // instead of later in the chain.
            return Objects.requireNonNull(graphClient.sites().byId(siteID)).drives(driveID).root().itemWithPath(filePath).content().buildRequest().get();
        } catch (IOException e) {
            throw downloadErrorSupplier.get(e);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Connection parameters come first, then the required, primary file parameter.
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(connectionInformationSelector);

        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from the sharepoint.", new SharepointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    public void setConnectionSelector(ConnectionInformationSelector selector) {
        connectionInformationSelector = selector;
    }
}
