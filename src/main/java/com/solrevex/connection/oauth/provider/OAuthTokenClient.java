package com.solrevex.connection.oauth.provider;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.exception.AuthorizationException;
import com.solrevex.connection.oauth.model.OAuthResponse;
import com.solrevex.connection.valueprovider.ValueProviderParameter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * A client to send OAuth requests to the authorization server and retrieve the responses.
 */
public final class OAuthTokenClient {

    private OAuthTokenClient() {
        // utility class - prevent instantiation
    }

    /**
     * One HttpClient is shared by all requests. The default client does not follow redirects, so a
     * 3xx reply fails the status check below.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Executes a POST request to the given OAuth endpoint and returns the OAuth response.
     *
     * @param params    config parameters
     * @param oauthUrl  url of oauth server
     * @param body      request body
     * @param authorize whether to include Authorization header
     * @return parsed OAuth response
     */
    static OAuthResponse doRequest(Map<String, ? extends ValueProviderParameter> params,
                                   String oauthUrl,
                                   String body,
                                   boolean authorize) {
        // Without authorize, no Authorization header is sent. The map form reads the header values
        // under the Snowflake CLIENT_ID and CLIENT_SECRET keys.
        return executeRequest(buildRequest(authorize ? buildBasicHeader(params) : null, oauthUrl, body));
    }

    /**
     * Executes a POST request to the given OAuth endpoint and returns the OAuth response.
     *
     * @param dto       app dto
     * @param oauthUrl  url of oauth server
     * @param body      request body
     * @param authorize whether to include Authorization header
     * @return parsed OAuth response
     */
    static OAuthResponse doRequest(OauthDto dto,
                                   String oauthUrl,
                                   String body,
                                   boolean authorize) {
        return executeRequest(buildRequest(authorize ? buildBasicHeader(dto) : null, oauthUrl, body));
    }

    private static HttpRequest buildRequest(String basicHeader,
                                            String oauthUrl,
                                            String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(oauthUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));

        if (basicHeader != null) {
            builder.header("Authorization", "Basic " + basicHeader);
        }
        return builder.build();
    }

    private static OAuthResponse executeRequest(HttpRequest request) {
        try {
            HttpResponse<String> response =
                    CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status outside 200-299 throws, and the message includes the status and the
            // response body.
            if (response.statusCode() < 200 ||
                    response.statusCode() >= 300) {
                throw new AuthorizationException("Received non-success response from authorization server: " +
                        response.statusCode() + " - " + response.body());
            }

            ObjectMapper mapper = new ObjectMapper();
            // Field visibility ANY lets OAuthResponse fields be filled without setters. A new
            // mapper is created for each call.
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

            return mapper.readValue(response.body(), OAuthResponse.class);

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the cancellation.
            Thread.currentThread().interrupt();
            throw new AuthorizationException("Error occurred while executing authorization request: ", e);
        } catch (IOException e) {
            throw new AuthorizationException("Error occurred while executing authorization request: ", e);
        }
    }

    private static String buildBasicHeader(OauthDto dto) {
        String clientId = dto.getClientId();
        String clientSecret = dto.getClientSecret();

        return getAuthorizationHeaderValue(clientId, clientSecret);
    }

    private static String buildBasicHeader(Map<String, ? extends ValueProviderParameter> params) {
        // Both keys must be in the map, or this throws NullPointerException.
        String clientId = params.get(OAuthSnowflakeProvider.CLIENT_ID).getValue();
        String clientSecret = params.get(OAuthSnowflakeProvider.CLIENT_SECRET).getValue();

        return getAuthorizationHeaderValue(clientId, clientSecret);
    }

    private static String getAuthorizationHeaderValue(String clientId, String clientSecret) {
        // "id:secret" encodes to "aWQ6c2VjcmV0", and the caller puts "Basic " in front of it.
        return Base64.encodeBase64String(
                (clientId + ":" + clientSecret).getBytes()
        );
    }
}
