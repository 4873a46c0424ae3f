/*
 * Acquires an OAuth2 client-credentials access token for one tenant: each call builds a new HTTP
 * client and generated API client, points it at a host derived from the tenant, sends the client
 * ID and secret as basic auth, and returns the token string. Failures, including a response
 * without a usable token, reach callers as InsightsAuthenticationException.
 */
package com.solrevex.extension.insightshub.client;

import com.solrevex.extension.insightshub.client.exception.InsightsAuthenticationException;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.generated.api.oauth.TokenEndpointApi;
import com.solrevex.extension.insightshub.generated.api.oauth.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.oauth.model.AccessTokenResponse;

import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Helper to acquire OAuth2 Client Credentials tokens for Insights Hub
 * using the piam endpoint with basic auth via the generated API client.
 */
public final class TokenClient {

    private static final Logger log = Logger.getLogger(TokenClient.class.getName());
    private TokenClient() {}

    public static String acquireAccessToken(String tenant, String clientId, String clientSecret) throws InsightsClientException {
        try {
            OkHttpClient httpClient = OkHttpClientFactory.create();
            ApiClient apiClient = new ApiClient(httpClient);
            // The tenant becomes the leftmost host label, while the region and domain labels are
            // fixed, so every tenant is served from the same region.
            String host = String.format("https://%s.piam.%s.%s", tenant, "eu1", "mindsphere.io");
            apiClient.setBasePath(host);
            apiClient.setUsername(clientId);
            apiClient.setPassword(clientSecret);
            TokenEndpointApi api = new TokenEndpointApi(apiClient);
            AccessTokenResponse resp = api.tokenEndpointPostClientCredentialsGrant(
                    "client_credentials", null, null);
            // A null response, a null token or an empty token all count as failure rather than
            // being returned to the caller.
            if (resp == null || resp.getAccessToken() == null || resp.getAccessToken().isEmpty()) {
                log.severe(() -> String.format("Failed to acquire access token for tenant %s: empty response", tenant));
                throw new InsightsAuthenticationException(
                        String.format("Failed to acquire access token for tenant %s: empty response", tenant)
                );
            }
            return resp.getAccessToken();
        } catch (InsightsClientException e) {
            throw e;
        } catch (Exception e) {
            log.severe(() -> String.format("Failed to acquire access token for tenant %s: %s", tenant, e.getMessage()));
            throw new InsightsAuthenticationException(
                    String.format("Failed to acquire access token for tenant %s", tenant), e
            );
        }
    }
}
