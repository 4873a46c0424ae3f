package com.solrevex.extension.sharepoint.constants;

/**
 * This class includes all the static defaults in the scope of SharePoint
 */
public final class SharePointConstants {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private SharePointConstants() {
    }

    /**
     * Connection type and group are combined with a parameter key to look up that parameter's
     * model and its translated label, so changing either breaks both lookups.
     */
    public static final String TYPE = "cloud-sharepoint";
    public static final String SETUP_GROUP = "basic";

    /**
     * Keys for the SharePoint connection parameters
     */
    public static final String KEY_URL = "url";
    /**
     * Key strings name the values saved with a connection; renaming one leaves values stored under
     * the old key unread.
     */
    public static final String KEY_SITE_CREATION_PATH = "siteCreationPath";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_CLIENT_SECRET = "clientSecret";
    public static final String KEY_TENANT_ID = "clientTenantId";
    public static final String KEY_SITE_NAME = "siteName";
    public static final String KEY_REDIRECT_URI = "redirectUri";
    public static final String REDIRECT_URI = "https://storageauth.example";

    /**
     * The braces are literal text, not a format slot, so String.format leaves them unchanged.
     */
    public static final String URL_VALUE = "https://{company}.sharepoint.com";
    /**
     * Starts with a slash so it fits right after the colon: in GRAPH_URL_PATTERN with host h and
     * site s it gives /sites/h:/sites/s/.
     */
    public static final String SITE_CREATION_PATH_VALUE = "/sites";

    /**
     * Base URL of Microsoft Graph
     */
    public static final String GRAPH_URL = "https://graph.microsoft.com";

    /**
     * URL pattern to access the Graph Resources, such as SharePoint child sites
     * Example:
     *          /sites/{hostname}:{siteCollectionPath}/{siteName}/
     */
    public static final String GRAPH_URL_PATTERN = "/sites/%s:%s/%s/";

    /**
     * URL pattern to get the bearer token from Microsoft
     * Example:
     *          https://login.microsoftonline.com/{tenantId}/oauth2/v2.0/token
     */
    public static final String TOKEN_ENDPOINT_PATTERN = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

    public static final String SHAREPOINT_FILE_STORAGE = "SharePoint File Storage";

    /**
     * Default scope for Microsoft Graph
     */
    public static final String DEFAULT_SCOPE = "https://graph.microsoft.com/.default";

    /**
     * Scope for OAuth2 with Refresh Keys
     */
    public static final String REFRESH_TOKEN_SCOPE = "https://graph.microsoft.com/.default offline_access";

    /**
     * URL pattern for a site: <br>
     * /sites/{hostname}:/sites/{siteName}
     */
    public static final String URL_PATTERN = "/sites/%s:/sites/%s";

    /**
     * Name of the tenant
     */
    public static final String TENANT_NAME = "SampleTenantIntegration";

    /**
     * URL pattern to list the drives of a site
     */
    public static final String GET_DRIVE_ID_URL_PATTERN = "/sites/%s/drives";

    /**
     * SharePoint hostname
     */
    public static final String HOSTNAME = "tenant.sharepoint.example";

    /**
     * The column responsible for the SharePoint Attachments
     */
    public static final String ATTACHMENTS_COLUMN = "Attachments";

    /**
     * Structure format for the cache key: five parts joined by dashes
     */
    public static final String CACHE_KEY_FORMAT = "%s-%s-%s-%s-%s";

    /**
     * Error messages coming from Microsoft Graph
     */
    public static final String GRAPH_ERROR_ACCESS_DENIED = "Access denied";
    public static final String GRAPH_ERROR_ITEM_NOT_FOUND = "itemNotFound";
    public static final String GRAPH_ERROR_NAME_ALREADY_EXISTS = "nameAlreadyExists";

    /**
     * Its value is always one of the two flow strings below, because the setup combo box only
     * offers those.
     */
    public static final String KEY_AUTH = "authMethod";
    public static final String KEY_ACCESS_TOKEN = "accessToken";
    public static final String KEY_REFRESH_TOKEN = "refreshToken";
    /**
     * Stored as text; the setup dialog parses it with Long.parseLong and writes it back from the
     * OAuth helper.
     */
    public static final String KEY_EXPIRATION_TIME = "expirationTime";

    /**
     * Flows for Authorization
     */
    public static final String APPLICATION_FLOW = "APPLICATION_FLOW";
    /**
     * These are stored values, not labels. APPLICATION_FLOW is listed first in the setup options,
     * so it becomes the selection when no value or an unknown value is stored.
     */
    public static final String DELEGATED_FLOW = "DELEGATED_FLOW";

    /**
     * URL pattern to get the authorization token
     * Example:
     * https://login.microsoftonline.com/{tenantId}/oauth2/v2.0/authorize?client_id={clientId}&response_type=code&redirect_uri={redirectUri}&response_mode=query&scope={scope}
     **/
    public static final String AUTHORIZE_URL_PATTERN =
            "https://login.microsoftonline.com/%s/oauth2/v2.0/authorize?client_id=%s&response_type=code&redirect_uri=%s&response_mode=query&scope=%s";
}
