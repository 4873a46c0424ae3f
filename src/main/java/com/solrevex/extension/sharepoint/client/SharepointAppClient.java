/*
 * Builds and caches Microsoft Graph clients for SharePoint connections and uses them to resolve
 * site, drive and list ids. getClient turns the flat 'basic.*' connection map into a cache key and
 * asks checkTokenExpiry whether a new client is needed. Only then does it run the constructor,
 * which picks the app flow (client secret credential) or the delegated flow (a fixed access
 * token). For the delegated flow, an expired token is first refreshed at the token endpoint and
 * written back into the caller's map, where the constructor reads it. Lookups go through getSiteID
 * first, then getDriveIDByPath or getListID with that site id.
 */
package com.solrevex.extension.sharepoint.client;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.model.TokenResponse;
import com.solrevex.extension.sharepoint.utils.SharepointAccessUtil;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ShutdownHooks;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

public class SharepointAppClient {

    private final GraphServiceClient<Request> graphServiceClient;

    private final String siteUrl;

    private final String resource;

    /**
     * Epoch seconds at which the delegated access token expires, copied from
     * 'basic.expirationTime' when the client is built. checkTokenExpiry compares it with the clock
     * to decide whether the cached client must be rebuilt; the app-flow branch never reads it.
     */
    private Long expiryTime;

    /**
     * Plain HashMap keyed by the Base64 form of getCacheKey, read and written only from the
     * synchronized getClient and the private method it calls.
     */
    private static final Map<String, SharepointAppClient> shareCache = new HashMap<>();

    private static final ObjectMapper mapper = new ObjectMapper();

    /** The setting naming the Graph address. */
    public static final String GRAPH_URL_SETTING = "solrevex.microsoft_graph.url";

    /** The setting naming the sign-in address (token and authorize endpoints, the app flow's authority). */
    public static final String LOGIN_URL_SETTING = "solrevex.microsoft_login.url";

    private SharepointAppClient(final Map<String, String> connectionDetails) throws IOException {
        final String tenantId =
                connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientTenantId"), "");
        final String clientId = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientId"), "");
        final String clientSecret =
                connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientSecret"), "");
        final String accessToken = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("accessToken"), "");

        this.siteUrl = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("url"), "");
        this.resource = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("siteName"), "");
        // A missing value means 0; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        this.expiryTime =
                Long.valueOf(connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("expirationTime"), "0"));
        // Any authMethod other than exactly 'appFlow' takes the delegated branch.
        if (connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("authMethod"), "appFlow").equals("appFlow")) {
            this.graphServiceClient = createGraphServiceClient(tenantId, clientId, clientSecret);
        } else {
            this.graphServiceClient = createGraphServiceClientDelegatedPermissions(accessToken);
            // Fetches the site once, so a bad token or site name throws here, before getClient can
            // cache the client.
            getSiteID();
        }
    }

    /**
     * Hands Graph the same already-completed future for every request URL, so the token is fixed
     * for the client's life; a newer token needs a new client, which checkTokenExpiry arranges.
     */
    static class TokenAuthenticationProvider implements IAuthenticationProvider {

        private final CompletableFuture<String> accessTokenFuture;

        public TokenAuthenticationProvider(String accessToken) {
            accessTokenFuture = new CompletableFuture<>();
            accessTokenFuture.complete(accessToken);
        }

        @NotNull
        @Override
        public CompletableFuture<String> getAuthorizationTokenAsync(@NotNull URL requestUrl) {
            return accessTokenFuture;
        }
    }

    private GraphServiceClient<Request> createGraphServiceClientDelegatedPermissions(String accessToken) {
        IAuthenticationProvider auth = new TokenAuthenticationProvider(accessToken);
        return atGraphAddress(GraphServiceClient.builder().authenticationProvider(auth).buildClient());
    }

    /**
     * Synchronized because the check-then-put on the HashMap must not interleave. If the
     * constructor throws, the put is skipped and any older entry stays cached.
     */
    public static synchronized SharepointAppClient getClient(final Map<String, String> connectionDetails) throws IOException {
        final String cacheKey = getCacheKey(connectionDetails);
        // Two maps with the same six values map to the same key and share one client.
        final String sharepointHashKey = new String(Base64.getEncoder().encode(cacheKey.getBytes(StandardCharsets.UTF_8)));
        if (checkTokenExpiry(connectionDetails, sharepointHashKey)) {
            SharepointAppClient appClient = new SharepointAppClient(connectionDetails);
            shareCache.put(sharepointHashKey, appClient);
        }
        return shareCache.get(sharepointHashKey);
    }

    /**
     * Returns true when getClient must build a new client. App flow: only when none is cached.
     * Delegated flow: when none is cached, or when the cached client's expiryTime has passed; in
     * both cases it refreshes first if the relevant time is due.
     */
    private static boolean checkTokenExpiry(Map<String, String> connectionDetails, String sharepointHashKey) throws IOException {
        if (connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("authMethod"), "appFlow").equals("appFlow")) {
            if (!shareCache.containsKey(sharepointHashKey)) {
                return true;
            }
        } else {
            if (!shareCache.containsKey(sharepointHashKey)) {
                // The default '0' always lies in the past, so a delegated connection with no
                // stored time refreshes before its first client is built.
                Long tokenExpirationTime = Long.parseLong(connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("expirationTime"), "0"));
                if (tokenExpirationTime <= Instant.now().getEpochSecond()) {
                    refreshAccessToken(connectionDetails);
                }
                return true;
            }
            // Get the token expiration time from the cache and compare with the current date time. If less, then create a new object - set the return to true. else, return false.
            Long tokenExpirationTime = shareCache.get(sharepointHashKey).expiryTime;
            // The test is <=, so with expiryTime 1,003,600 and the clock at 1,003,600 the token
            // already counts as expired.
            if (tokenExpirationTime <= Instant.now().getEpochSecond()) {
                refreshAccessToken(connectionDetails);
                return true;
            }
        }
        return false;
    }

    /**
     * Posts a refresh_token grant to the tenant's token endpoint and writes the new access token
     * and its expiry into the given map, which the constructor then reads.
     */
    private static void refreshAccessToken(Map<String, String> connectionDetails) throws IOException {
        final String tenantId = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientTenantId"), "");
        final String clientId = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientId"), "");
        final String clientSecret = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientSecret"), "");
        final String refreshToken = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("refreshToken"), "");
        final String redirectUri = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("redirectUri"), "");

        final URL tokenEndpointUrl = new URL(atLoginAddress(String.format("https://login.microsoftonline.com/%s/oauth2/v2.0/token", tenantId)));

        String response = SharepointAccessUtil.httpRequest(tokenEndpointUrl, "POST", null, Map.of(
                "client_id", clientId,
                "grant_type", "refresh_token",
                "client_secret", clientSecret,
                "scope", "https://graph.microsoft.com/.default offline_access",
                "refresh_token", refreshToken,
                "redirect_uri", redirectUri)
        );
        // A body that is not valid JSON makes readValue throw an IOException, which reaches
        // getClient's caller.
        TokenResponse tokenResponse = mapper.readValue(response, TokenResponse.class);

        connectionDetails.put(SharepointAppClient.getBasicProperty("accessToken"), tokenResponse.getAccessToken());
        // Stored as absolute epoch seconds: with the clock at 1,000,000 and expires_in 3600 the
        // value becomes '1003600'.
        connectionDetails.put(SharepointAppClient.getBasicProperty("expirationTime"), String.valueOf(Instant.now().getEpochSecond() + tokenResponse.getExpiresIn()));
    }

    /**
     * The key joins tenant, client id, secret, site name, auth method and site url, e.g.
     * "t-c-s-team-appFlow-https://company.sharepoint.com". The access token is not part of it, so
     * a client rebuilt after a refresh replaces the old entry.
     */
    private static String getCacheKey(final Map<String, String> connectionDetails) {
        final String tenantId =
                connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientTenantId"), "");
        final String clientId = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientId"), "");
        final String clientSecret =
                connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("clientSecret"), "");
        final String resource = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("siteName"), "");
        final String authMethod = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("authMethod"), "appFlow");
        final String url = connectionDetails.getOrDefault(SharepointAppClient.getBasicProperty("url"), "");
        return String.format("%s-%s-%s-%s-%s-%s", tenantId, clientId, clientSecret, resource, authMethod, url);
    }

    /**
     * Wraps both a URL or network failure and a Graph ClientException, keeping the original as
     * cause so the handler can unwrap it.
     */
    public void testConnection() throws InvalidConfigurationException {
        try {
            getSiteID();
        } catch (IOException | ClientException e) {
            throw new InvalidConfigurationException("Invalid configuration", e);
        }
    }

    private GraphServiceClient<Request> createGraphServiceClient(
            final String tenantId,
            final String clientId,
            final String clientSecret
    ) {
        // Create a new cached thread pool to execute the async computations on. Ensure that we shut down this pool when
        // SolreVex terminates
        ExecutorService authPool = Executors.newCachedThreadPool();
        ShutdownHooks.addShutdownHook(authPool::shutdownNow);

        List<String> scopes = List.of("https://graph.microsoft.com/.default");
        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(clientId)
                .tenantId(tenantId)
                .clientSecret(clientSecret)
                .authorityHost(atLoginAddress("https://login.microsoftonline.com/"))
                .executorService(authPool)
                .build();

        final TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(scopes, credential);
        return atGraphAddress(GraphServiceClient.builder().authenticationProvider(authProvider).buildClient());
    }

    /**
     * Points the client at the Graph address of the setting solrevex.microsoft_graph.url (by default the code's).
     */
    private static GraphServiceClient<Request> atGraphAddress(GraphServiceClient<Request> client) {
        // '/v1.0' is appended to whichever root applies, the setting's value or the default.
        client.setServiceRoot(Objects.requireNonNullElse(ParameterService.getParameterValue(GRAPH_URL_SETTING),
                "https://graph.microsoft.com") + "/v1.0");
        return client;
    }

    /**
     * The sign-in address with its root replaced by the setting solrevex.microsoft_login.url, where that is set.
     */
    public static String atLoginAddress(String url) {
        String root = ParameterService.getParameterValue(LOGIN_URL_SETTING);
        // An empty setting counts as unset. Only a leading match of the default host is replaced,
        // so the tenant and path survive: root R turns '.../{tenant}/oauth2/v2.0/token' into
        // 'R/{tenant}/oauth2/v2.0/token'.
        return root == null || root.isEmpty() ? url : url.replaceFirst("^https://login\\.microsoftonline\\.com", root);
    }

    public String getSiteID() throws IOException {
        // Addresses the site by host and server-relative path: a url with host 'h' and siteName
        // 'team' gives '/sites/h:/sites/team/'. A malformed url throws MalformedURLException, an
        // IOException.
        String pathToResourceSite = String.format("/sites/%s:/sites/%s/", new URL(siteUrl).getHost(), resource);
        final JsonElement mainSite = graphServiceClient.customRequest(pathToResourceSite).buildRequest().get();

        // This 'id' value is what getDriveIDByPath and getListID take as siteID.
        return mainSite.getAsJsonObject().get("id").getAsString();
    }

    public String getDriveIDByPath(String filePath, String siteID) {
        // Leading slashes are stripped so the first segment is the drive name:
        // '//Documents/a/b.txt' gives 'Documents'; later segments are ignored.
        filePath = filePath.replaceFirst("^/*", "");
        final String[] splitValue = filePath.split("/");
        final String driveName = splitValue[0];
        final String driveId = fetchValues(siteID, driveName, "/sites/%s/drives");
        return driveId != null ? driveId : null;
    }

    public String getListID(String siteID, String listName) {
        final String listId = fetchValues(siteID, listName, "/sites/%s/lists");
        return listId != null ? listId : null;
    }

    /**
     * A single GET limited by $select to the two fields fetchValues reads; only this one response
     * is examined.
     */
    private JsonElement getResourceIds(String siteID, String urlPattern) {
        final Option option = new QueryOption("$select", "name,id");
        String pathToRequest = String.format(urlPattern, siteID);
        return graphServiceClient.customRequest(pathToRequest).buildRequest(option).get();
    }

    private String fetchValues(String siteID, String key, String urlPattern) {
        JsonElement jsonElement = getResourceIds(siteID, urlPattern);
        if (jsonElement != null) {
            JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("value");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject item = jsonArray.get(i).getAsJsonObject();
                // toString yields the JSON form with quotes, so the key is wrapped in quotes to
                // match; the comparison is exact and case-sensitive, and the first match wins.
                if (item.get("name").toString().equals("\"" + key + "\"")) {
                    // String.valueOf keeps the JSON quotes, which are stripped to leave the bare
                    // id.
                    return String.valueOf(item.get("id")).replaceAll("\"", "");
                }
            }
        }
        return null;

    }

    /**
     * Prefixes the 'basic' group that SharepointConnectionHandler defines, so 'url' becomes
     * 'basic.url', the form the connection map carries.
     */
    public static String getBasicProperty(final String key) {
        return "basic." + key;
    }

    public GraphServiceClient<Request> getGraphClient() {
        return this.graphServiceClient;
    }

    /**
     * Exchanges an authorization code for tokens; offline_access also requests a refresh token.
     * Unlike refreshAccessToken, it only returns the parsed response and touches no map or cache.
     */
    public static TokenResponse getAccessToken(String tenantId, String clientId, String clientSecret, String redirectUri, String authCode) throws IOException {
        final URL tokenEndpointUrl = new URL(atLoginAddress(String.format("https://login.microsoftonline.com/%s/oauth2/v2.0/token", tenantId)));

        String response = SharepointAccessUtil.httpRequest(tokenEndpointUrl, "POST", null, Map.of(
                "client_id", clientId,
                "grant_type", "authorization_code",
                "client_secret", clientSecret,
                "scope", "https://graph.microsoft.com/.default offline_access",
                "code", authCode,
                "redirect_uri", redirectUri)
        );
        return mapper.readValue(response, TokenResponse.class);
    }
}
