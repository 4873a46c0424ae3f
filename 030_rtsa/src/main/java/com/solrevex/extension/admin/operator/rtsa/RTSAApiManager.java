package com.solrevex.extension.admin.operator.rtsa;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.extension.admin.Utility;
import com.solrevex.extension.admin.responses.rtsa.GenericWebserviceResponse;
import com.solrevex.extension.admin.responses.rtsa.GetDeploymentsResponse;
import com.solrevex.extension.admin.serialization.TableSerializer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * This class provides a set of convenient methods for API calls.
 */
public class  RTSAApiManager {

    /**
     * Delete the specified deployment from the specified webservice host
     * @throws OperatorException
     */
    public static Table deleteDeployment(ConnectionInformationContainerIOObject conObject, String deploymentName) throws OperatorException {

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        MediaType mediaType = MediaType.parse("text/plain");
        // An empty text/plain body is sent with the DELETE; the request carries no payload.
        RequestBody body = RequestBody.create(mediaType, "");
        // The configured server URL is joined without a separator, so it must end with "/" for
        // this path to resolve; the same holds for every request in this class.
        Request.Builder builder = new Request.Builder().url(getRTSAUrl(conObject) + "admin/deployments/" + deploymentName).method("DELETE", body);
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            int code = response.code();
            response.close();

            // Build the output
            MixedRowWriter writer = Writers.mixedRowWriter(DeleteDeploymentOperator.columnLabels, DeleteDeploymentOperator.columnTypes, 1, false);
            // The writer was sized for exactly one row, and move() must come before any set() on
            // it.
            writer.move();
            writer.set(0, deploymentName);
            writer.set(1, code);

            // Only 200 and 404 get a specific message. Every other status still yields a row
            // carrying the raw code, so a failed delete is reported in the table and does not
            // raise.
            switch (code) {
                case 200:
                    writer.set(2, "Deployment was successfully deleted");
                    break;
                case 404:
                    writer.set(2, "The deployment does not exist");
                    break;
                default:
                    writer.set(2, "Unknown Response");
            }

            return writer.create();

        } catch (IOException e) {
            throw new OperatorException(e.getMessage());
        }

    }

    /**
     * Get a list of deployments that are available on the specified RTSA host
     * @throws OperatorException
     */
    public static Table getDeployments(ConnectionInformationContainerIOObject conObject) throws OperatorException {

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Request.Builder builder = new Request.Builder().url(getRTSAUrl(conObject)+"admin/deployments").method("GET", null);
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-2xx status throws. Only a successful body is parsed as a deployment list, and
            // a body that does not parse surfaces as an IOException below.
            if (!response.isSuccessful()) {
                response.close();
                throw new OperatorException("Failed to retrieve deployments, response code: " + response.code());
            }
            ObjectMapper objectMapper = Utility.getMapper();
            String jsonString = response.body().string();
            GetDeploymentsResponse getDeploymentsResponse = objectMapper.readValue(jsonString, GetDeploymentsResponse.class);

            // Convert the JSON response to a Table
            return getDeploymentsResponse.toTable();

        } catch (IOException e) {
            // The stack trace is appended because the parse failure message alone rarely shows
            // which field broke.
            throw new OperatorException(e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e));
        }

    }

    /**
     * Deploy the specified model (i.e. a path on the local filesystem to a zip file) to the host specified in the connection object.
     * @param fileToDeploy Path to the zip file to deploy
     * @param deploymentName The name of the deployment that will be deployed on the remote server
     * @throws OperatorException
     */
    public static Response deployOnRTSA(ConnectionInformationContainerIOObject conObject, String fileToDeploy, String deploymentName) throws OperatorException {

        OkHttpClient client = new OkHttpClient().newBuilder().build();

        // The deployment name goes in as the filename of the "file" form part, not as a separate
        // field.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", deploymentName,
                        RequestBody.create(MediaType.parse("application/octet-stream"),
                                new File(fileToDeploy)))
                .build();

        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject)+"admin/deployments")
                .method("POST", body);

        builder = addAuth(conObject, builder);
        Request request = builder.build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            int code = response.code();
            // Only 400 is turned into an error here. Any other status is returned with its body
            // unread, so the caller owns the open response and must judge its code.
            if (code == 400) {
                throw new OperatorException("Failed to deploy on RTSA. Reason: " + response.body().string());
            }
            return response;
        } catch (IOException e) {
            throw new OperatorException("Error in putting the deployment.zip on the RTSA: " + e.getMessage());
        }
    }

    /**
     * Call the specified deployment/endpoint with the specified table and return the response as a table
     * @throws OperatorException
     */
    public static Table callWSEndpoint(ConnectionInformationContainerIOObject conObject, Table tableToPost, String deploymentName, String deploymentEndpoint) throws OperatorException {

        // Convert the table to JSON and send it in the body of the request
        OutputStream out = new ByteArrayOutputStream();
        try {
            TableSerializer.writeJSON(tableToPost, out);
        } catch (IOException e) {
            throw new OperatorException(e.getMessage());
        }

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        MediaType mediaType = MediaType.parse("application/json");
        // The table is serialized fully into memory as JSON before the request is built.
        RequestBody body = RequestBody.create(mediaType, ((ByteArrayOutputStream) out).toByteArray());
        String wsURL = getRTSAUrl(conObject)+"services/" + deploymentName + "/" + deploymentEndpoint;
        Request.Builder builder = new Request.Builder().url(wsURL).method("POST", body).addHeader("Content-Type", "application/json");
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();

            // Deserialize the JSON response to a Table
            ObjectMapper objectMapper = Utility.getMapper();
            // The body is read before the success check so that the server's error text can go
            // into the exception message.
            String jsonString = response.body().string();

            if (!response.isSuccessful()) {
                throw new OperatorException("Failed calling webservice: " + wsURL + " \n" + jsonString);

            }

            // This is reached only for 2xx responses.
            GenericWebserviceResponse wsResponse = objectMapper.readValue(jsonString, GenericWebserviceResponse.class);
            return wsResponse.toTable();
        } catch (IOException e) {
            throw new OperatorException(e.getMessage());
        }

    }

    /**
     * Return true if the specified deployment exists on the specified RTSA host.
     * @throws OperatorException
     */
    public static boolean deploymentExists(ConnectionInformationContainerIOObject conObject,
                                                       String deploymentName) throws OperatorException {
        // Each call fetches the full deployment list from the server and scans it linearly.
        Table table = RTSAApiManager.getDeployments(conObject);
        MixedRowReader mixedRowReader = Readers.mixedRowReader(table);
        while (mixedRowReader.hasRemaining()) {
            mixedRowReader.move();
            // Column 0 of the deployments table is taken to be the deployment name. Calling equals
            // on the argument keeps a null name in the table from throwing.
            String name = mixedRowReader.getObject(0, String.class);
            if (deploymentName.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the RTSA URL as specified in the connection.
     */
    private static String getRTSAUrl(ConnectionInformationContainerIOObject conObject) throws UserError {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String url = config.getParameter(groupKey+"server_url").getValue();
        return url;
    }

    private static Request.Builder addAuth(ConnectionInformationContainerIOObject conObject, Request.Builder builder) {
        // Any authentication value other than exactly "basic_auth" sends the request without an
        // Authorization header.
        if (usesBasicAuth(conObject)) {
            builder.addHeader("Authorization", getBasicAuthCredentials(conObject));
        }
        return builder;
    }

    /**
     * Create basic auth credentials to be added to the authorization header.
     */
    private static String getBasicAuthCredentials(ConnectionInformationContainerIOObject conObject) {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String username = config.getParameter(groupKey+"user_name").getValue();
        String password = config.getParameter(groupKey+"password").getValue();

        // This produces "Basic " followed by the Base64 of "username:password", which is the form
        // the Authorization header expects.
        return Credentials.basic(username, password);
    }

    /**
     * Returns true if the connection indicates to use basic auth as authentication method
     */
    private static boolean usesBasicAuth(ConnectionInformationContainerIOObject conObject) {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String authMethod = config.getParameter(groupKey+"authentication").getValue();
        return authMethod.equals("basic_auth");
    }



}
