/*
 * Wraps the RTSA server's REST API in static calls that operators use to list, deploy and delete
 * deployments, call a deployment's web service endpoint, and list or read logs. Each public method
 * builds a fresh OkHttpClient, takes the base URL from getRTSAUrl, adds a Basic Authorization
 * header through addAuth when configured, logs the request and status code, and turns the response
 * into a Belt Table or a Jackson-mapped response object. All connection settings come from the
 * rtsa. group of the connection configuration, nothing is carried between calls, and
 * deploymentExists reuses getDeployments to scan names.
 */
package com.solrevex.extension.admin.operator.rtsa;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestException;
import com.solrevex.extension.admin.rest.RequestMethod;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.rtsa.GenericWebserviceResponse;
import com.solrevex.extension.admin.rest.responses.rtsa.GetDeploymentsResponse;
import com.solrevex.extension.admin.rest.responses.rtsa.LogResponse;
import com.solrevex.extension.admin.rest.responses.rtsa.LogsResponse;
import com.solrevex.extension.admin.serialization.TableSerializer;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Keeps no mutable state; each method works only from its arguments and the connection
 * configuration.
 */
public final class RTSAApiManager {

    private static final Logger LOGGER = LogService.getRoot();
    /**
     * Templates take the request URL then the HTTP method; the response template puts the status
     * code first.
     */
    private static final String LOG_INVOKE_REST_REQUEST = "Invoking REST request to '%s' and method '%s'";
    private static final String LOG_INVOKE_REST_RESPONSE_STATUS = "Response code '%s' retrieved from REST request to '%s' and method '%s'";

    /**
     * Sends DELETE to admin/deployments/<name> and returns a one-row table of name, status code
     * and message instead of throwing on an HTTP error status; an IOException from the call is
     * rethrown as AdminToolsRestException carrying just its message.
     */
    public static Table deleteDeployment(ConnectionInformationContainerIOObject conObject, String deploymentName)
            throws AdminToolsException, OperatorException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "");
        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject) + "admin/deployments/" + deploymentName)
                .method(RequestMethod.DELETE.name(), body);
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        // The supplier lambda defers String.format, so the message is only built when FINE logging
        // is enabled.
        LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        // Try-with-resources closes the response, including its body, both on return and on
        // exception.
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();

            LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, code, request.url(), request.method()));

            // Sized for one row; columns 0 to 2 are the deployment name, the integer status code
            // and a text message, matching DeleteDeploymentOperator's labels and types.
            MixedRowWriter writer = Writers.mixedRowWriter(DeleteDeploymentOperator.columnLabels, DeleteDeploymentOperator.columnTypes, 1, false);
            writer.move();
            writer.set(0, deploymentName);
            writer.set(1, code);
            // Only 200 and 404 get specific messages; for example a 500 yields the row (name, 500,
            // Unknown Response).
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
            throw new AdminToolsRestException(e.getMessage());
        }
    }

    /**
     * Request RTSA REST API to fetch all available deployment
     * @param conObject
     * @return solrevex Table with all the available deployment
     * @throws OperatorException
     */
    public static Table getDeployments(ConnectionInformationContainerIOObject conObject) throws OperatorException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject) + "admin/deployments")
                .method("GET", null);
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        // A non-2xx status throws. Only a successful body is parsed as a deployment list.
        try (Response response = client.newCall(request).execute()) {
            LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
            if (!response.isSuccessful()) {
                throw new OperatorException("Failed to retrieve deployments, response code: " + response.code());
            }
            // The body is mapped with the shared RestUtility mapper into GetDeploymentsResponse,
            // whose toTable gives the deployment table; a Jackson parse error is an IOException
            // and so is rethrown below.
            ObjectMapper objectMapper = RestUtility.getMapper();
            String jsonString = response.body().string();
            final GetDeploymentsResponse getDeploymentsResponse = objectMapper.readValue(jsonString, GetDeploymentsResponse.class);
            return getDeploymentsResponse.toTable();
        } catch (IOException e) {
            // The stack trace is appended to the message so the cause stays visible in the
            // operator error.
            throw new OperatorException(e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Fill post body with fileToDeploy, call RTSA REST API deployments to deploy
     * @param conObject
     * @param fileToDeploy
     * @param deploymentName name of the rtsa deployment
     * @return the response
     * @throws OperatorException
     */
    public static Response deployOnRTSA(ConnectionInformationContainerIOObject conObject, String fileToDeploy, String deploymentName) throws OperatorException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        // One multipart form field named file carries the content of the local file at
        // fileToDeploy, with deploymentName sent as its file name.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", deploymentName,
                        RequestBody.create(MediaType.parse("application/octet-stream"),
                                new File(fileToDeploy)))
                .build();
        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject) + "admin/deployments")
                .method("POST", body);
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        // Declared outside the try so it can be returned after the catch block.
        Response response;
        try {
            response = client.newCall(request).execute();
            LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
            // Only status 400 is turned into an error, with the server's body text as the reason;
            // every other status, success or not, is returned as is.
            if (response.code() == 400) {
                String res = "No body provided";
                if (response.body() != null) {
                    res = response.body().string();
                }
                throw new OperatorException(String.format("Failed to deploy on RTSA. Reason: %s", res));
            }
        } catch (IOException e) {
            throw new OperatorException(String.format("Error in putting the deployment.zip on the RTSA: %s", e.getMessage()));
        }
        // The response is returned open, so the caller owns it and must close it to release the
        // connection.
        return response;
    }

    /**
     * No pre-processing takes place here. It's the RTSA deployment's responsibility to serialize/deserialize and
     * pre-process if necessary.
     *
     * @param conObject          RTSA connection object
     * @param tableToPost        to be posted
     * @param deploymentName     the deployment name
     * @param deploymentEndpoint the endpoint name
     * @return the result of the REST API call
     * @throws OperatorException
     */
    public static Table callWSEndpoint(ConnectionInformationContainerIOObject conObject, Table tableToPost, String deploymentName, String deploymentEndpoint, Map<String, String> queryParameters) throws OperatorException {
        // The whole table is serialized to JSON in memory before any request is made, so a
        // serialization failure stops the call without touching the network.
        OutputStream out = new ByteArrayOutputStream();
        try {
            TableSerializer.writeJSON(tableToPost, out);
        } catch (IOException | AdminToolsException e) {
            throw new OperatorException(e.getMessage());
        }
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, ((ByteArrayOutputStream) out).toByteArray());

        String wsURL = getRTSAUrl(conObject) + "services/" + deploymentName + "/" + deploymentEndpoint;
        // Query parameters are added only for a non-null, non-empty map; for example deployment d
        // and endpoint score give <server_url>services/d/score, then a question mark plus the
        // string RestUtility builds from the map.
        if (queryParameters != null && queryParameters.size() > 0) {
            wsURL = String.format("%s?%s", wsURL, RestUtility.convertToQueryParameters(queryParameters));
        }

        Request.Builder builder = new Request.Builder()
                .url(wsURL).method("POST", body)
                .addHeader("Content-Type", "application/json");
        builder = addAuth(conObject, builder);
        Request request = builder.build();
        LOGGER.fine(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        try (Response response = client.newCall(request).execute()) {
            LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
            ObjectMapper objectMapper = RestUtility.getMapper();
            ResponseBody responseBody = response.body();
            // A missing body is raised as IOException so the catch below reports it as an
            // OperatorException like other I/O errors.
            if (responseBody == null) {
                throw new IOException("Response body is null");
            }
            // The body is read before the status check so that a failing call's message includes
            // the server's reply text.
            String jsonString = responseBody.string();
            if (!response.isSuccessful()) {
                throw new OperatorException("Failed calling webservice: " + wsURL + " \n" + jsonString);
            }
            // Successful replies are mapped into GenericWebserviceResponse and converted to the
            // result table.
            final GenericWebserviceResponse wsResponse = objectMapper.readValue(jsonString, GenericWebserviceResponse.class);
            return wsResponse.toTable();
        } catch (IOException e) {
            throw new OperatorException(e.getMessage());
        }
    }

    /**
     * Get the deployments on RTSA, find if one of them matches to deploymentName
     * @param conObject
     * @param deploymentName The name of the deployment we want to check is already deployed on RTSA
     * @return true if the deployment name is already available on RTSA, else false.
     * @throws OperatorException
     */
    public static boolean deploymentExists(ConnectionInformationContainerIOObject conObject, String deploymentName) throws OperatorException {
        // Performs a full getDeployments request on each call, so its errors propagate unchanged.
        Table table = RTSAApiManager.getDeployments(conObject);
        MixedRowReader mixedRowReader = Readers.mixedRowReader(table);
        while (mixedRowReader.hasRemaining()) {
            mixedRowReader.move();
            // Column 0 of the deployment table is read as the deployment name; matching is exact
            // and case-sensitive, and deploymentName must be non-null because it is the receiver
            // of equals.
            final String name = mixedRowReader.getObject(0, String.class);
            if (deploymentName.equals(name)) {
                // It is already deployed
                return true;
            }
        }
        return false;
    }

    public static LogsResponse getLogs(ConnectionInformationContainerIOObject conObject) throws OperatorException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject) + "admin/logs")
                .method("GET", null);
        // The returned builder is ignored, which works because addAuth adds the header to this
        // same builder.
        addAuth(conObject, builder);
        Request request = builder.build();
        // Unlike the deployment calls, log requests are logged at INFO level.
        LOGGER.info(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        try (Response response = client.newCall(request).execute()) {
            LOGGER.info(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
            ObjectMapper objectMapper = RestUtility.getMapper();
            String jsonString = null;
            if (response.body() != null) {
                jsonString = response.body().string();
            } else {
                LOGGER.warning(() -> "Response for log file name retrieval was null");
            }
            // The body is parsed by Jackson directly into LogsResponse; mapping errors are
            // IOExceptions and become OperatorExceptions with the cause attached.
            return objectMapper.readValue(jsonString, LogsResponse.class);
        } catch (IOException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }

    public static LogResponse getLog(ConnectionInformationContainerIOObject conObject, String logFileName) throws OperatorException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        Request.Builder builder = new Request.Builder()
                .url(getRTSAUrl(conObject) + "admin/logs/" + logFileName)
                .method("GET", null);
        addAuth(conObject, builder);
        Request request = builder.build();
        LOGGER.info(() -> String.format(LOG_INVOKE_REST_REQUEST, request.url(), request.method()));
        try (Response response = client.newCall(request).execute()) {
            LOGGER.info(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), request.url(), request.method()));
            ObjectMapper objectMapper = RestUtility.getMapper();
            String jsonString = null;
            if (response.body() != null) {
                jsonString = response.body().string();
            } else {
                LOGGER.warning(() -> "Response for log retrieval was null");
            }
            // Parsed into LogResponse, which GetLogOperator turns into its output table.
            return objectMapper.readValue(jsonString, LogResponse.class);
        } catch (IOException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }

    /**
     * @param conObject the connection object
     * @return the RTSA URL
     * @throws OperatorException when the URL is not properly generated
     */
    private static String getRTSAUrl(ConnectionInformationContainerIOObject conObject) throws OperatorException {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String url = config.getParameter(groupKey + "server_url").getValue();
        // A trailing slash is required because callers append paths such as admin/deployments
        // directly; a URL without it is rejected rather than corrected.
        if (!url.endsWith("/")) {
            throw new OperatorException("URL does not end with /");
        }
        return url;
    }

    /**
     * @param conObject conObject the connection object
     * @param builder   the builder for a given REST Request
     * @return the updated builder with some auth information added (if necessary)
     */
    private static Request.Builder addAuth(ConnectionInformationContainerIOObject conObject, Request.Builder builder) {
        // The header is added only when the authentication setting is exactly basic_auth; any
        // other value leaves the request without credentials from this method.
        if (usesBasicAuth(conObject)) {
            builder.addHeader("Authorization", getBasicAuthCredentials(conObject));
        }
        return builder;
    }

    /**
     * @param conObject conObject the connection object
     * @return a base64 encoded String containing <username>:<password> as defined in the connection object
     */
    private static String getBasicAuthCredentials(ConnectionInformationContainerIOObject conObject) {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String username = config.getParameter(groupKey + "user_name").getValue();
        String password = config.getParameter(groupKey + "password").getValue();
        // OkHttp's Credentials.basic yields the full header value, Basic followed by the base64 of
        // user_name:password.
        return Credentials.basic(username, password);
    }

    /**
     * @param conObject the connection object
     * @return true, if the connection object defines basic authentication, false otherwise
     */
    private static boolean usesBasicAuth(ConnectionInformationContainerIOObject conObject) {
        ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();
        String groupKey = "rtsa.";
        String authMethod = config.getParameter(groupKey + "authentication").getValue();
        // Comparison is exact and case-sensitive.
        return authMethod.equals("basic_auth");
    }

    private RTSAApiManager() {
        // Throwing here makes the class non-instantiable even through reflection.
        throw new IllegalStateException("Utility class");
    }
}
