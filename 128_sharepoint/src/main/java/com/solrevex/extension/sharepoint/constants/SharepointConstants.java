/*
 * Holds the fixed strings of the Sharepoint plugin: the connection type, the parameter group and
 * keys, the default site url, and the Graph path and cache key patterns that SharepointAppClient
 * fills with String.format.
 */
package com.solrevex.extension.sharepoint.constants;

/**
 * Plugin constants for configuration parameter keys, connection type name, etc.
 *
 */
public final class SharepointConstants {

    // prevent instantiation
    private SharepointConstants() {
    }

    /**
     * The connection type identifier
     */
    public static final String TYPE = "cloud-sharepoint";
    /**
     * getBasicProperty joins this group prefix to each key, so KEY_URL is read as basic.url.
     */
    public static final String SETUP_GROUP = "basic";


    public static final String KEY_URL = "url";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_CLIENT_SECRET = "clientSecret";
    public static final String KEY_TENANT_ID = "clientTenantId";
    public static final String KEY_SITE_NAME = "siteName";


    public static final String URL_VALUE = "https://{company}.sharepoint.com";

    public static final String GRAPH_URL = "https://graph.microsoft.com";

    /**
     * Filled with the host of the site url and the site name: host sharepoint-host.example and
     * site Team give /sites/sharepoint-host.example:/sites/Team/.
     */
    public static final String GRAPH_URL_PATTERN = "/sites/%s:/sites/%s/";
    public static final String TOKEN_ENDPOINT_PATTERN = "https://login.microsoftonline.com/%s/oauth2/token";
    public static final String SHAREPOINT_FILE_STORAGE = "Sharepoint File Storage";
    public static final String DEFAULT_SCOPE = "https://graph.microsoft.com/.default";
    public static final String URL_PATTERN = "/sites/%s:/sites/%s";
    public static final String TENANT_NAME = "ExampleTenant";
    public static final String GET_DRIVE_ID_URL_PATTERN = "/sites/%s/drives";
    public static final String HOSTNAME = "sharepoint-host.example";
    public static final String ATTACHMENTS_COLUMN = "Attachments";
    /**
     * Holds the four hyphen-joined parts from getCacheKey, which then appends a hyphen and the
     * site url.
     */
    public static final String CACHE_KEY_FORMAT = "%s-%s-%s-%s";
    public static final String NAME_ALREADY_EXISTS = "nameAlreadyExists";

}
