package com.solrevex.extension.sharepoint.client;

import static com.solrevex.extension.sharepoint.constants.SharepointConstants.CACHE_KEY_FORMAT;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.DEFAULT_SCOPE;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.GET_DRIVE_ID_URL_PATTERN;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.GRAPH_URL_PATTERN;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.KEY_CLIENT_ID;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.KEY_CLIENT_SECRET;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.KEY_SITE_NAME;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.KEY_TENANT_ID;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.KEY_URL;
import static com.solrevex.extension.sharepoint.constants.SharepointConstants.SETUP_GROUP;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.tools.ShutdownHooks;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

/**
 * A Sharepoint client used to communicate with the Microsoft Graph Api. This client uses tenantId, clientId, clientSecret,
 * url and siteName to connect to Sharepoint
 *
 */
public class SharepointAppClient {
    private final GraphServiceClient<Request> graphServiceClient;

    private final String siteUrl;
    private final String resource;

    /**
     * Static pool shared by every connection in the process. The first client stored for a key is
     * returned on every later call and is never replaced or removed.
     */
    private static final Map<String, SharepointAppClient> shareCache = new HashMap<>();

    /**
     * Missing keys become empty strings and nothing is checked here, so a bad value only shows up
     * on the first Graph request.
     */
    private SharepointAppClient(Map<String, String> connectionDetails) {
        String tenantId = connectionDetails.getOrDefault(getBasicProperty(KEY_TENANT_ID), "");
        String clientId = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_ID), "");
        String clientSecret = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_SECRET), "");
        graphServiceClient = createGraphServiceClient(tenantId, clientId, clientSecret);
        siteUrl = connectionDetails.getOrDefault(getBasicProperty(KEY_URL), "");
        resource = connectionDetails.getOrDefault(getBasicProperty(KEY_SITE_NAME), "");
    }

    /**
     * This retrieves a Sharepoint client from a static pool. A new client gets created if it can't be found in the pool.
     * The client is saved based on tenantId, clientId, clientSecret, resource and url.
     *
     * @param connectionDetails
     *  The details used to connect to Sharepoint
     * @return A SharepointAppClient, which can communicate with Sharepoint
     */
    public static synchronized SharepointAppClient getClient(Map<String, String> connectionDetails) {
        String cacheKey = getCacheKey(connectionDetails);
        // The pool key is the Base64 form of the joined values. For example "a-b-c-d" is stored as
        // "YS1iLWMtZA==".
        String sharepointHashKey = new String(Base64.getEncoder().encode(cacheKey.getBytes(StandardCharsets.UTF_8)));
        // The client is built only when the key is absent. Building it creates a credential and a
        // thread pool (see createGraphServiceClient).
        if (!shareCache.containsKey(sharepointHashKey)) {
            SharepointAppClient appClient = new SharepointAppClient(connectionDetails);
            shareCache.put(sharepointHashKey, appClient);
        }
        return shareCache.get(sharepointHashKey);
    }

    /**
     * The key uses tenant id, client id, secret and site name, in that order, followed by the site
     * url.
     */
    private static String getCacheKey(Map<String, String> connectionDetails) {
        String tenantId = connectionDetails.getOrDefault(getBasicProperty(KEY_TENANT_ID), "");
        String clientId = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_ID), "");
        String clientSecret = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_SECRET), "");
        String resource = connectionDetails.getOrDefault(getBasicProperty(KEY_SITE_NAME), "");
        return String.format(CACHE_KEY_FORMAT, tenantId, clientId, clientSecret, resource)
                + "-" + connectionDetails.getOrDefault(getBasicProperty(KEY_URL), "");
    }

    /**
     * Both a malformed url (IOException) and a Graph failure (ClientException) are wrapped with
     * the original as cause. SharepointConnectionHandler.test relies on that cause being set.
     */
    public void testConnection() throws InvalidConfigurationException {
        try {
            getSiteID();
        } catch (IOException | ClientException e) {
            throw new InvalidConfigurationException("Invalid configuration", e);
        }
    }

    /**
     * This creates and returns an GraphServiceClient with a Microsoft ClientSecretCredential
     *
     * @param tenantId
     *  The tenantId used to authenticate with Microsoft Graph Api. Defines the "instance" of azure/microsoft from which the resources should be accessed.
     * @param clientId
     *  The clientId used to authenticate with Microsoft Graph Api. Defines which "client"/application is used to connect to the tenant.
     * @param clientSecret
     *  The clientSecret used as a login for the clientId, will be used to authenticate the client.
     * @return
     *  GraphServiceClient used to sent requests to Microsoft Graph Api
     */
    private GraphServiceClient<Request> createGraphServiceClient(String tenantId, String clientId, String clientSecret) {
        // Each new client gets its own cached pool for token requests. It is shut down only by the
        // shutdown hook when the application exits.
        ExecutorService authPool = Executors.newCachedThreadPool();
        ShutdownHooks.addShutdownHook(authPool::shutdownNow);
        List<String> scopes = List.of(DEFAULT_SCOPE);

        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(clientId)
                .tenantId(tenantId)
                .clientSecret(clientSecret)
                .executorService(authPool)
                .build();

        TokenCredentialAuthProvider authProvider =
                new TokenCredentialAuthProvider(scopes, credential);

        return GraphServiceClient
                .builder()
                .authenticationProvider(authProvider)
                .buildClient();
    }

    /**
     * This returns the SiteID, uniquely defining the resource in Sharepoint.
     *
     * @return
     *  String containing siteID
     * @throws IOException
     *  Can occur when the site url is malformed
     */
    public String getSiteID() throws IOException {
        String pathToResourceSite = String.format(GRAPH_URL_PATTERN, new URL(siteUrl).getHost(), resource);
        JsonElement mainSite = graphServiceClient.customRequest(pathToResourceSite)
                .buildRequest()
                .get();
        // The response must hold an "id" field; otherwise this line throws instead of returning
        // null.
        return mainSite.getAsJsonObject().get("id").getAsString();
    }

    /**
     * This gets the driveID of the drive named by the first segment of the path from the siteID
     *
     * @param filePath - path whose first segment is the name of the drive
     * @param siteID   - Site ID associated with the name of the drive
     * @return driveID
     */
    public String getDriveIDByPath(String filePath, String siteID) {
        // Leading slashes are stripped first. For example "//Documents/a/b.csv" yields drive name
        // "Documents"; an empty path yields "".
        filePath = filePath.replaceFirst("^/*", "");
        String[] splitValue = filePath.split("/");
        String driveName = splitValue[0];
        String object = fetchValues(siteID, driveName, GET_DRIVE_ID_URL_PATTERN);
        return object != null ? object : null;
    }

    public String getListID(String siteID, String listName) {
        // The %s in the pattern is the site id; the result is the id of the list whose name equals
        // listName, or null.
        String object = fetchValues(siteID, listName, "/sites/%s/lists");
        return object != null ? object : null;
    }

    private JsonElement getResourceIds(String siteID, String urlPattern) {
        // The response is limited to the two fields fetchValues reads.
        Option option = new QueryOption("$select", "name,id");
        String pathToRequest = String.format(urlPattern, siteID);
        return graphServiceClient
                .customRequest(pathToRequest)
                .buildRequest(option)
                .get();
    }

    /**
     * This method fetches values from a JSON object, using a specific resourceId.
     * The method iterates over a JSON array, checking if the 'name' field matches a specified key.
     * If a match is found, it returns the 'id' associated with that name, otherwise it continues searching
     *
     * @param siteID     The ID of the SharePoint site to which the resource belongs
     * @param key        The name of the resource to find in the SharePoint site
     * @param urlPattern The Url pattern used to fetch it.
     * @return The ID of the resource with the matching name, or null if no such resource is found
     */
    private String fetchValues(String siteID, String key, String urlPattern) {
        JsonElement jsonElement = getResourceIds(siteID, urlPattern);
        if (jsonElement != null) {
            JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("value");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                // toString() keeps the JSON quotes, so the key is wrapped in quotes before
                // comparing. The match is exact and case-sensitive, and the first match wins.
                if (object.get("name").toString().equals("\"" + key + "\"")) {
                    // Removes the quotes from the JSON string form. For example "\"abc\"" becomes
                    // abc.
                    return String.valueOf(object.get("id")).replaceAll("\"", "");
                }
            }
        }
        return null;
    }

    public static String getBasicProperty(String key) {
        // Full configuration key as stored in the connection, e.g. "basic.clientId".
        return String.format("%s.%s", SETUP_GROUP, key);
    }

    public GraphServiceClient<Request> getGraphClient() {
        return graphServiceClient;
    }
}
