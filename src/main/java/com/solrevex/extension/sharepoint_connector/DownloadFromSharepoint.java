/*
 * Downloads the content of SharePoint items listed in an input ExampleSet through the Microsoft
 * Graph drive-items endpoint into a chosen directory, and delivers the written files as a
 * collection. doWork resolves the bearer token from the parameter (possibly a redirect URL
 * carrying access_token) or from the "authToken" annotation, and reads the site id from the
 * "sharepointSiteId" annotation. It then walks the rows whose "folder" value is "false", keeps
 * each target path inside the directory, picks the final name (overwrite, or add "_copy") and
 * calls downloadFile. downloadFile sends an authenticated GET, streams the body to disk and
 * returns the file wrapped, or null after an IOException so that row is left out.
 */
package com.solrevex.extension.sharepoint_connector;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.WebServiceTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.solrevex.tools.ParameterService;
import java.util.Objects;

public class  DownloadFromSharepoint extends Operator{

    private static Logger LOGGER =  LogService.getRoot();

    private InputPort exampleSetInput = getInputPorts().createPort("example set");
    private OutputPort collectionOutput = getOutputPorts().createPort("collection");
    private static final String PARAMETER_DOWNLOAD_PATH = "Download Path";
    private static final String PARAMETER_TOKEN_TEXT = "Auth Token";
    private static final String PARAMETER_OVERWRITE = "Overwrite existing files";
    /**
     * 300_000 milliseconds is five minutes, used for both the connect and the read timeout.
     */
    private static final int SERVER_CONNECT_READ_TIMEOUT = 300_000;

    public DownloadFromSharepoint(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws UserError {

        // Collects only files that were fully written; it is delivered even when empty.
        List<SimpleFileObject> fileList = new ArrayList<>();
        ExampleSet input = exampleSetInput.getData(ExampleSet.class);

        File file = getParameterAsFile(this.PARAMETER_DOWNLOAD_PATH);
        String targetPath = file.getPath().toString().trim();

        // The token can be given as parameter or as annotation of the input ExampleSet
        String token = this.getParameterAsString(this.PARAMETER_TOKEN_TEXT);
        String siteName = null;

        boolean overwrite = this.getParameterAsBoolean(this.PARAMETER_OVERWRITE);
        // A value containing "://" is treated as a pasted redirect URL, and only the token part is
        // kept.
        if (token != null) {
            if (token.contains("://")) {
                token = getTokenFromURL(token);
            }
        }
        // The annotation is consulted only when the parameter is null or empty after extraction;
        // with neither present the operator stops before any download.
        if (token == null || token.isEmpty()) {
            if (input.getAnnotations() == null || input.getAnnotations().get("authToken") == null) {
                LOGGER.info("This operator does not work without a valid authorization token. Please provide one through the parameters or an annotation (authToken) to the input ExampleSet.");
                throw new UserError(this, "sharepoint_connector.token_missing", this.PARAMETER_TOKEN_TEXT);
            }
            token = input.getAnnotations().get("authToken").toString();
        }

        // The site id has no parameter form, so this annotation is required whichever way the
        // token was given.
        if (input.getAnnotations() == null || input.getAnnotations().get("sharepointSiteId") == null) {
            LOGGER.info("This operator does not work without a valid SharePoint Site ID. Please provide the SharePoint Site ID as an annotation (sharepointSiteId) to the input ExampleSet.");
            throw new UserError(this, "sharepoint_connector.site_missing");
        }
        siteName = input.getAnnotations().get("sharepointSiteId").toString();


        try{
            SimpleFileObject tempFile = null;
            // Only rows whose nominal value is exactly "false" are downloaded; "true", other
            // strings and missing values are passed over.
            Attribute folderAttribute = input.getAttributes().get("folder");

            for (Example example : input) {
                if ("false".equals(example.getNominalValue(folderAttribute))) {

                    Attribute fileNameAttr = input.getAttributes().get("filename");
                    Attribute fileIdAttr = input.getAttributes().get("sharepointId");
                    String fileName = example.getValueAsString(fileNameAttr);
                    String fileId = example.getValueAsString(fileIdAttr);
                    // A name such as "../x.txt" normalizes to a path outside the target, so the
                    // row is skipped with a warning instead of failing the whole run.
                    if (!isInsideFolder(targetPath, fileName)) {
                        LOGGER.warning("Skipping " + fileName + " because it would be stored outside of " + targetPath);
                        continue;
                    }
                    String oldName = null;
                    String targetFilePath;
                    // Without overwrite, an existing file is kept and the download goes to a
                    // renamed copy.
                    if (overwrite == false) {
                        File f = null;
                        oldName = fileName;
                        f = new File(targetPath + "/" + fileName);
                        if (f.exists()){
                            try {

                                // The split is at the first dot, so "report.final.pdf" becomes
                                // "report" and ".final.pdf", giving "report_copy.final.pdf".
                                String raw_name = fileName.substring(0, fileName.indexOf("."));
                                String ending = fileName.substring(fileName.indexOf("."));
                                fileName = raw_name + "_copy" + ending;
                                // The renamed path is checked again because the new name is what
                                // is written to disk.
                                if (!isInsideFolder(targetPath, fileName)) {
                                    LOGGER.warning("Skipping " + oldName + " because it would be stored outside of " + targetPath);
                                    continue;
                                }
                                targetFilePath = targetPath + "/" + fileName;
                                // Only one copy level is tried: if the "_copy" file also exists,
                                // the run stops rather than picking another name.
                                if (new File(targetFilePath).exists()) {
                                    throw new UserError(this, "sharepoint_connector.file_exists", oldName);
                                }

                                LOGGER.info("Downloading " + oldName + " to " + targetFilePath);
                                tempFile = downloadFile(fileId, targetFilePath, token, siteName);
                            }
                            catch(UserError e){
                                // Rethrown as is so that errors raised in downloadFile, such as an
                                // authentication failure, keep their own message instead of
                                // becoming a file-exists error below.
                                throw e;
                            }
                            catch(Exception e){
                                // Any other failure in this branch, such as a name without a dot,
                                // is reported as an existing-file error.
                                throw new UserError(this, "sharepoint_connector.file_exists", oldName);
                            }
                        }
                        else{
                            // No file of that name exists yet, so the original name is used.
                            targetFilePath = targetPath + "/" + fileName;

                            LOGGER.info("Downloading " + oldName + " to " + targetFilePath);
                            tempFile = downloadFile(fileId, targetFilePath, token, siteName);
                        }
                    }
                    else {
                        // With overwrite on, an existing file at this path is truncated and
                        // replaced by the download.
                        targetFilePath = targetPath + "/" + fileName;

                        LOGGER.info("Downloading " + fileName + " to " + targetFilePath);
                        tempFile = downloadFile(fileId, targetFilePath, token, siteName);
                    }
                    // A null result means an IOException during that download; the row is dropped
                    // and the loop continues.
                    if (tempFile != null) {
                        fileList.add(tempFile);
                    }
                }
            }
        }

        catch (UserError | RuntimeException e) {
            // UserError and runtime exceptions end the operator; anything else is printed, and the
            // files collected up to that point are still delivered.
            throw e;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        LOGGER.info("number of files in list " + String.valueOf(fileList.size()));
        collectionOutput.deliver(new IOObjectCollection(fileList));

        }



    @Override
    public List<ParameterType> getParameterTypes() {
        // The three parameters are appended after those inherited from the base operator.
        List<ParameterType> types = super.getParameterTypes();
        // The directory is required; the token stays optional so the annotation can supply it
        // instead.
        ParameterTypeDirectory targetParameter = new ParameterTypeDirectory(PARAMETER_DOWNLOAD_PATH, "Provide a target location for the file to download to", false);
        types.add(targetParameter);
        ParameterTypeText tokenParameter = new ParameterTypeText(PARAMETER_TOKEN_TEXT, "Provide auth token here", TextType.PLAIN, true);
        tokenParameter.setOptional(true);
        types.add(tokenParameter);
        // Overwrite defaults to false, so existing files lead to "_copy" names unless the user
        // opts in.
        ParameterTypeBoolean overwriteParameter = new ParameterTypeBoolean(PARAMETER_OVERWRITE, "If checked existing files will be overwritten.", false, true);
        types.add(overwriteParameter);

        return types;
    }

    /**
     * Both paths are made absolute and normalized before comparing. With folder "/data",
     * "sub/../a.txt" gives "/data/a.txt" and passes, "../a.txt" gives "/a.txt" and fails, and "."
     * gives "/data" itself and fails because the target must differ from the base.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        Path base = Paths.get(folder + "/").toAbsolutePath().normalize();
        Path target = Paths.get(folder + "/" + fileName).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private String getTokenFromURL(String graphURL) throws UserError {

        try {
            int start = graphURL.indexOf("access_token=");
            int end = graphURL.indexOf("&token_type");
            return graphURL.substring(start + "access_token=".length(), end);
        } catch (Exception e) {
            LOGGER.info("URL found, couldn't extract token.");
            throw new UserError(this, "sharepoint_connector.url_unknown");
        }
    }

    /**
     * Returns null if an IOException occurs during the download; the caller then skips the file.
     */
    private SimpleFileObject downloadFile(String fileId, String downloadLocation, String token, String siteName) throws UserError {
        SimpleFileObject fileOutput = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        final File downloadedFile = new File(downloadLocation);
        LOGGER.info("Output path: " + downloadLocation);

        try {
            // The base URL comes from the application setting and falls back to the public Graph
            // host when the setting is null.
            URL baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));
            String betaEndpoint = "beta";
            String currentEndpoint = "v1.0";
            String sitesString = "sites";
            String itemString = "drive/items";

            // Joined with a trailing slash, this gives
            // "v1.0/sites/<siteId>/drive/items/<fileId>/content/", which is resolved relative to
            // the base URL by standard URL rules.
            List<String> queryElements = Arrays.asList(currentEndpoint, sitesString, siteName, itemString, fileId, "content");

            String itemQuery = "";
            for (String element : queryElements) {
                itemQuery = itemQuery + element + "/";
            }

            URL query = new URL(baseUrl, itemQuery);
            LOGGER.log(Level.FINE, query.toString());
            connection = (HttpURLConnection) query.openConnection();

            // define timetout
            connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
            connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);
            connection.setRequestMethod("GET");

            // The token itself is only sent in the header below and never written to the log.
            LOGGER.log(Level.INFO, "Token: [hidden]");

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("if-none-match", "String");

            WebServiceTools.setURLConnectionDefaults(connection);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            String content = null;
            // This call sends the request; until here only settings were made.
            int code = connection.getResponseCode();

            // Any status other than 200 raises an authentication error carrying the server
            // message. Being a UserError, it passes the IOException handler and ends the operator.
            if (code != 200) {
                LOGGER.log(Level.INFO, "Problem connecting to Microsoft Server. Please check your input parameter.\n The Token might have expired.");
                LOGGER.log(Level.FINE, "Response code: " + code);
                LOGGER.log(Level.FINE, "Response message: " + connection.getResponseMessage());
                throw new UserError(this, "sharepoint_connector.authentication_error", connection.getResponseMessage());
            } else {
                // The target file is created or truncated only now, once the request answered 200.
                output = new FileOutputStream(downloadedFile);
                // Copies in chunks of 1024 bytes until the stream reports end of input with -1.
                int len = 1024;
                // opens input stream from the HTTP connection
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                try {

                    byte[] data = new byte[len];
                    int bytesRead = 0;

                    while ((bytesRead = inputStream.read(data)) != -1) {
                        output.write(data, 0, bytesRead);
                    }
                    output.flush();

                } catch (Exception e) {
                    // A failed read is printed and rethrown, so no file object with partial
                    // content is returned.
                    e.printStackTrace();
                    throw e;
                } finally {
                    output.close();
                    // The file object is built even when copying fails, but the rethrown
                    // IOException reaches the handler below, which resets the result to null.
                    fileOutput = new SimpleFileObject(downloadedFile);
                }

                LOGGER.log(Level.FINE, "Connection to Microsoft Server successful");
                LOGGER.log(Level.FINE, "Response " + Integer.toString(code));
                LOGGER.log(Level.FINE, "Response message: " + connection.getInputStream().toString());
            }
            LOGGER.log(Level.FINE, "Invoked GET url: " + query.toString() + " Response Code = " + code + " Response Body = " + content);
        } catch (IOException e) {
            // Malformed URLs, connection failures, timeouts and read errors all end here, so the
            // caller gets null and skips the item.
            LOGGER.log(Level.WARNING, "Failed to read site (" + fileId + ") from server.", e);
            e.printStackTrace();
            fileOutput = null;

        } finally {
            // Runs on every exit path; the output stream may already be closed above, and closing
            // it again has no effect.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileOutput;
    }

}
