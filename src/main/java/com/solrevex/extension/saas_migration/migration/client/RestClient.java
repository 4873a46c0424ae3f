package com.solrevex.extension.saas_migration.migration.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.solrevex.extension.saas_migration.migration.exception.ClientAuthException;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * REST client for calling authorized backend endpoints.
 */
public class RestClient {

    /**
     * Used only to parse JSON error bodies in parseErrorMessage.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Error bodies are read as a flat map from string keys to string values.
     */
    private static final MapType mapType = MAPPER.getTypeFactory().constructMapType(Map.class, String.class, String.class);

    /**
     * Execute the given request endpoint on the given URL. The response is closed immediately.
     *
     * @param url         the url of the endpoint.
     * @param jwt         the jwt to authorize against the endpoints.
     * @param path        the path to the endpoint.
     * @param query       an optional query string.
     * @param method      GET, POST or PUT.
     * @param requestBody the body to send.
     * @param errMsg      the message that will be displayed in exceptions.
     * @return the {@link ResponseBody} if it is null, otherwise null after closing it.
     * @throws IOException         if unknown connection errors occur.
     * @throws ClientAuthException if the provided jwt is invalid.
     */
    public static ResponseBody callRESTEndPoint(final String url, final String jwt,
                                               final String path, final String query,
                                               final String method,
                                               final RequestBody requestBody, final String errMsg) throws IOException, ClientAuthException {
        // Delegates with closeImmediate set to true, so callers that ignore the body cannot leave
        // a connection open.
        return callRESTEndPoint(url, jwt, path, query, method, requestBody, true, errMsg);
    }

    /**
     * Execute a backend endpoint.
     * @param url            the url of the endpoint.
     * @param jwt            the jwt to authorize against the endpoints.
     * @param path           the path to the endpoint.
     * @param query          an optional query string.
     * @param method         GET, POST or PUT.
     * @param requestBody    the body to send.
     * @param closeImmediate whether the response is closed immediately.
     * @param errMsg         the message that will be displayed in exceptions.
     * @return the {@link ResponseBody}, which must be closed by the caller or null if closeImmediate is true!
     * @throws IOException         if unknown connection errors occur.
     * @throws ClientAuthException if the provided jwt is invalid.
     */
    public static ResponseBody callRESTEndPoint(final String url, final String jwt,
                                               final String path, final String query,
                                               final String method,
                                               final RequestBody requestBody, boolean closeImmediate, final String errMsg) throws IOException, ClientAuthException {
        // The parts are joined by plain concatenation. The configured base URL must end with a
        // slash, because paths such as "api/project" have none. A null query adds nothing.
        Request request = new Request.Builder()
                .url(url + path + Objects.toString(query, ""))
                .method(method, requestBody)
                .addHeader("Authorization", "Bearer " + jwt)
                .build();

        // A synchronous call that blocks the current thread until the response arrives.
        Response response = EndpointConstants.HTTP_CLIENT.newCall(request).execute();
        final ResponseBody body = response.body();

        // Ensure that a body exists if it's a GET and code is successful
        if (!response.isSuccessful() || ("GET".equals(method) && body == null)) {
            // try-with-resources closes the body on every error branch before the exception
            // leaves. A null body is simply skipped.
            try (body) {
                // Only 401 and 403 become ClientAuthException. Every other failure becomes an
                // IOException carrying the server's message.
                if (response.code() == 401) {
                    throw new ClientAuthException("Authorization failed: " + errMsg);
                } else if (response.code() == 403) {
                    throw new ClientAuthException("Forbidden: " + errMsg);
                } else {
                    throw new IOException(errMsg + ": " + parseErrorMessage(body));
                }
            }
        }

        // On success a null body returns null whatever closeImmediate says.
        if (closeImmediate && body != null) {
            body.close();
            return null;
        }

        // The caller now owns the body and must close it.
        return body;
    }

    /**
     * Tries to extract a human-understandable error message from the given ResponseBody.
     *
     * @param body the errorBody, possibly a Json or plain text, can be null.
     * @return if the ResponseBody is a Json object, the value of its field message, otherwise just the body.
     */
    private static String parseErrorMessage(final ResponseBody body) {
        // "no response" stays only when there is no body or reading it fails.
        String responseMessage = "no response";
        if (body == null) {
            return responseMessage;
        }
        try {
            responseMessage = body.string();
            // Only text that looks like a JSON object is parsed, and plain text is returned
            // unchanged. An object without a "message" key yields null. If parsing fails, the raw
            // text is kept, because it was assigned before parsing.
            if (responseMessage.startsWith("{") && responseMessage.endsWith("}")) {
                final Map<String, String> content = MAPPER.readValue(responseMessage, mapType);
                responseMessage = content.get("message");
            }
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to parse error message.", e);
        }
        return responseMessage;
    }
}
