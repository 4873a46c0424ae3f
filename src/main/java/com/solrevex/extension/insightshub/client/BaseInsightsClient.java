package com.solrevex.extension.insightshub.client;

import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.util.InsightsTools;

import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Abstract base class for all Insights Hub clients.
 * Provides a template method pattern for HTTP client configuration and token authentication support.
 */
public abstract class BaseInsightsClient {

    private static final Logger log = Logger.getLogger(BaseInsightsClient.class.getName());
    /**
     * Both fields are fixed at construction, and the header is set once per ApiClient. A client
     * never switches token or tenant, so a new token needs a new client.
     */
    protected final String tenant;
    protected final String accessToken;

    /**
     * Protected constructor for subclasses.
     *
     * @param accessToken the OAuth2 access token for API authentication (required)
     * @throws IllegalArgumentException if accessToken is null or empty
     */
    protected BaseInsightsClient(String accessToken) {
        // Whitespace-only tokens are rejected, but an accepted token is stored untrimmed.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Access token cannot be null or empty");
        }
        this.accessToken = accessToken;
        // The tenant is derived from the token once. getAllAssetTypes uses it as its filter.
        this.tenant = InsightsTools.extractTenantFromJWT(accessToken);
    }

    /**
     * Returns the tenant identifier for this client.
     *
     * @return tenant ID extracted from the JWT token
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Protected getter for access token.
     * Available to subclasses for advanced use cases.
     */
    protected String getAccessToken() {
        return accessToken;
    }

    /**
     * Helper method to acquire token from credentials.
     * Used by subclasses that support credentials-based authentication.
     *
     * @param credentials the credentials to use for token acquisition
     * @return the access token
     * @throws InsightsClientException if token acquisition fails
     */
    protected static String acquireToken(InsightsCredentials credentials) throws InsightsClientException {
        if (credentials == null) {
            throw new IllegalArgumentException("Credentials cannot be null");
        }

        return TokenClient.acquireAccessToken(
            credentials.getTenant(),
            credentials.getUsername(),
            credentials.getPassword()
        );
    }

    /**
     * Helper method to construct the full base path for Insights APIs.
     * Combines the gateway URL with the API-specific base path.
     *
     * @param gatewayUrl the configured gateway URL
     * @param specBasePath the API-specific base path from the OpenAPI spec
     * @return the full base path for the API
     */
    protected static String getGatewayBasePath(String gatewayUrl, String specBasePath) {
        // Joins the two parts with exactly one slash at the seam. Example: gw/ with /api gives
        // gw/api, and gw with api gives gw/api. Null arguments throw NullPointerException.
        if (gatewayUrl.endsWith("/")) {
            return gatewayUrl + (specBasePath.startsWith("/") ? specBasePath.substring(1) : specBasePath);
        } else {
            return gatewayUrl + (specBasePath.startsWith("/") ? specBasePath : "/" + specBasePath);
        }
    }

    /**
     * Creates a standard http client.
     * Can be overridden by subclasses to customize http client creation.
     *
     * @return the HTTP client
     */
    protected OkHttpClient createHttpClient() {
        return OkHttpClientFactory.create();
    }

    /**
     * Creates an HTTP client with logging interceptor.
     * Can be overridden by subclasses to customize logging behavior.
     *
     * @return the HTTP client with logging enabled
     */
    protected OkHttpClient createHttpClientWithLogging() {
        return OkHttpClientFactory.createWithLogging();
    }

    /**
     * Configures an API client with the gateway base path and authentication header.
     * Uses reflection to work with any generated API client.
     *
     * @param apiClient the API client to configure (generic object from generated code)
     * @return the configured API client
     * @throws IllegalStateException if configuration fails
     */
    protected <T> T configureApiClient(T apiClient) {
        try {
            // Use reflection to get methods from the ApiClient class
            // since all generated ApiClient classes have these methods
            java.lang.reflect.Method getBasePathMethod = apiClient.getClass().getMethod("getBasePath");
            java.lang.reflect.Method setBasePathMethod = apiClient.getClass().getMethod("setBasePath", String.class);
            java.lang.reflect.Method addDefaultHeaderMethod = apiClient.getClass().getMethod("addDefaultHeader", String.class, String.class);

            // The generated default base path is read and then replaced. A second call on the same
            // ApiClient would prefix the gateway again and add a second Authorization header.
            String specBasePath = (String) getBasePathMethod.invoke(apiClient);
            String gatewayBasePath = getGatewayBasePath(InsightsTools.getGatewayUrl(), specBasePath);

            setBasePathMethod.invoke(apiClient, gatewayBasePath);
            // The header value is "Bearer " followed by the token.
            addDefaultHeaderMethod.invoke(apiClient, "Authorization", "Bearer " + accessToken);

            // Do not log the access token for security reasons
            log.fine(() -> String.format("Configured API client with base path: %s", gatewayBasePath));

            return apiClient;
        } catch (Exception e) {
            // Only the message is logged; the original exception stays attached as the cause.
            log.severe(() -> String.format("Failed to configure API client: %s", e.getMessage()));
            throw new IllegalStateException("Failed to configure API client: " + e.getMessage(), e);
        }
    }
}
