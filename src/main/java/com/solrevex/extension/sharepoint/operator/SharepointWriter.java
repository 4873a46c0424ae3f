/*
 * Uploads the input file to a path in a SharePoint document library and passes the same FileObject
 * on. doWork resolves site and drive from the connection and the path, trims the drive segment,
 * and calls uploadFile. uploadFile opens an upload session whose conflict behaviour follows the
 * overwrite parameter and streams the file through a LargeFileUploadTask. When that fails with a
 * ClientException that is not a GraphServiceException, the file is checked out and the upload is
 * tried once more. After a successful upload the optional check-in publishes the file, and its
 * failures are only logged.
 */
package com.solrevex.extension.sharepoint.operator;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCheckinParameterSet;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

public class SharepointWriter extends Operator implements ConnectionSelectionProvider {

    /**
     * Input file object
     */
    private final InputPort fileInput = getInputPorts().createPort("file", FileObject.class);
    /**
     * Output port for the input data / resulting data of the write operation
     * {@link FileObject}
     */
    private final OutputPort fileOutput = getOutputPorts().createPort("file");

    /**
     * Connection selector for type cloud-sharepoint, created in the constructor and replaceable
     * through setConnectionSelector.
     */
    private ConnectionInformationSelector selector;

    private static final String PARAMETER_FILE = "file";
    private static final String PARAMETER_OVERWRITE = "overwrite"; // if false, then the file will not be overwritten

    private static final String PARAMETER_FORCE_CHECKIN = "Force Checkin"; // if true, then the file will be published, thereby making it available to other users

    /**
     * Creates the operator with its ports and connection selector.
     *
     * @param description  the operator description
     */
    public SharepointWriter(OperatorDescription description) {
        super(description);
        // Output metadata mirrors the input port.
        getTransformer().addPassThroughRule(fileInput, fileOutput);

        selector = new ConnectionInformationSelector(this, "cloud-sharepoint");
        ConnectionUtil.makePortTransformation(selector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    @Override
    public void doWork() throws OperatorException {
        FileObject fileObject = fileInput.getData(FileObject.class);

        ConnectionInformation connInfo = selector.getConnection();
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connInfo, this, false);

        boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);
        boolean forceCheckin = getParameterAsBoolean(PARAMETER_FORCE_CHECKIN);
        String filePath = getParameterAsString(PARAMETER_FILE);

        try {
            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();
            String siteId = appClient.getSiteID();
            // The drive is looked up from the full path, before the drive segment is removed
            // below.
            String driveId = appClient.getDriveIDByPath(filePath, siteId);
            // Keeps everything from the second slash on, slash included: "/Documents/folder/a.csv"
            // becomes "/folder/a.csv" and "Documents/a.csv" becomes "/a.csv". The path must
            // contain a slash after its first character.
            filePath = filePath.substring(filePath.indexOf("/", 1));

            // The first call allows one checkout-and-retry.
            uploadFile(fileObject, filePath, overwrite, driveId, graphClient, siteId, true);

            // Check-in runs only after the upload returned without throwing.
            if (forceCheckin) {
                doForceCheckin(siteId, driveId, filePath, graphClient);
            }

            // The delivered object is the input itself; nothing from the upload is attached to it.
            fileOutput.deliver(fileObject);
            ConnectionUtil.deliverConnection(selector, connInfo);
        } catch (IOException e) {
            // An IOException from opening or reading the local file is reported with its cause.
            throw new OperatorException("Could not perform write operation", e);
        }
    }

    /**
     * Sends inputFile to filePath on the given drive. retry decides whether a ClientException may
     * lead to a forced checkout and one more attempt; the recursive call passes false, so there
     * are at most two attempts.
     */
    private void uploadFile(FileObject inputFile, String filePath, boolean overwrite, String driveId, GraphServiceClient<Request> graphClient, String siteId,
                            boolean retry) throws OperatorException, IOException {

        try (InputStream fileStream = new FileInputStream(inputFile.getFile())) {
            // The length of the input file is taken as the file size passed to the upload task.
            final long streamSize = inputFile.getFile().length();

            DriveItemUploadableProperties driveItemUploadableProperties = new DriveItemUploadableProperties();
            // replace lets the upload overwrite an existing item; with fail, the catch below
            // checks the returned error for the nameAlreadyExists code.
            JsonPrimitive conflictValue = overwrite ? new JsonPrimitive("replace") : new JsonPrimitive("fail");
            driveItemUploadableProperties.additionalDataManager().put("@microsoft.graph.conflictBehavior", conflictValue);

            DriveItemCreateUploadSessionParameterSet uploadParams =
                    DriveItemCreateUploadSessionParameterSet
                            .newBuilder()
                            .withItem(driveItemUploadableProperties)
                            .build();

            LargeFileUploadTask<DriveItem> largeFileUploadTask = null;
            // Logs each progress report at info level, e.g. "Uploaded 327680 bytes of 1048576
            // total bytes".
            IProgressCallback callback = (current, max) -> {
                String message = String.format("Uploaded %d bytes of %d total bytes", current, max);
                LogService.getRoot().info(message);
            };
            try {
                // The session targets the drive-relative path under the drive root.
                UploadSession uploadSession = Objects.requireNonNull(graphClient.sites().byId(siteId))
                        .drives(driveId)
                        .root()
                        .itemWithPath(filePath)
                        .createUploadSession(uploadParams)
                        .buildRequest()
                        .post();

                // This OperatorException is not a ClientException, so neither catch below handles
                // it and it leaves uploadFile directly.
                if (null == uploadSession) {
                    fileStream.close();
                    throw new OperatorException("Could not create upload session, please check the values given");
                }

                largeFileUploadTask = new LargeFileUploadTask<>(uploadSession, graphClient, fileStream, streamSize, DriveItem.class);
                // The returned result is not read; only an exception changes the flow.
                largeFileUploadTask.upload(0, null, callback);
            } catch (GraphServiceException e) {
                // The service error code picks the message: nameAlreadyExists gets its own text,
                // any other code the generic one.
                if ("nameAlreadyExists".equals(e.getError().error.code)) {
                    throw new OperatorException("File with same name already exists " + e.getError().error.code);
                }
                throw new OperatorException("Write request failed" + e.getError().error.code);
            } catch (ClientException e) {
                // A ClientException is treated as a missing checkout (libraries with Force Checkout enabled):
                // the file is checked out forcibly and the upload is retried once.
                if (!retry) {
                    // On the second attempt the failure is final and keeps its cause.
                    throw new OperatorException("Write request failed: " + e.getMessage(), e);
                }
                // If the checkout itself throws, that exception leaves uploadFile in place of the
                // original one.
                forceCheckout(siteId, driveId, filePath, graphClient);
                // The retry opens the input file again from the start. This catch must stay
                // after the GraphServiceException catch, since that exception is a
                // ClientException.
                uploadFile(inputFile, filePath, overwrite, driveId, graphClient, siteId, false);
            }
        }
    }

    /**
     * Checks the item in with a comment built from the current time in the pattern dd MMM yyyy
     * HH:mm:ss:SSS Z, leaving checkInAs null. Any exception is logged as a warning saying the file
     * is already published and is not rethrown, so doWork still delivers the file.
     */
    private void doForceCheckin(String siteId, String driveId, String filePath, GraphServiceClient<Request> graphClient) {
        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z");
        Date now = new Date(System.currentTimeMillis());
        String comment = "Updating at " + dateFormat.format(now);

        try {
            graphClient.sites().byId(siteId)
                    .drives(driveId)
                    .root()
                    .itemWithPath(filePath)
                    .checkin(
                            DriveItemCheckinParameterSet.
                                    newBuilder().
                                    withCheckInAs(null).
                                    withComment(comment).
                                    build())
                    .buildRequest()
                    .post();
        } catch (Exception e) {
            LogService.getRoot().warning(String.format("File : %s is already in published state", filePath));
        }
    }

    /**
     * Posts a checkout for the item at the drive-relative path; exceptions from the request are
     * not caught here.
     */
    private void forceCheckout(String siteId, String driveId, String filePath, GraphServiceClient<Request> graphClient) {
        graphClient.sites().byId(siteId)
                .drives(driveId)
                .root()
                .itemWithPath(filePath).
                checkout()
                .buildRequest()
                .post();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Order: connection parameters, the required file path, then overwrite and Force Checkin,
        // both defaulting to false.
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The path to the file ", new SharepointFileSystemView(this));
        type.setOptional(false);
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Overwrite existing files", false));

        types.add(new ParameterTypeBoolean(PARAMETER_FORCE_CHECKIN, "Document library enabled with Force Checkout needs" +
                "explicit Check in to publish the file and make it available to other users.", false));

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;

    }
}
