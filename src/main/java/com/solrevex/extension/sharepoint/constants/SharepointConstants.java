/*
 * Collects the string constants shared by the SharePoint extension. These are the keys under which
 * connection settings and tokens are stored, the Graph and login endpoints with their
 * String.format patterns, the OAuth scopes, and the markers for the application and delegated
 * authentication flows.
 */
package com.solrevex.extension.sharepoint.constants;

public final class SharepointConstants {

	/**
	 * The class holds only static constants, so the private constructor keeps it from being
	 * instantiated.
	 */
	private SharepointConstants() {

	}

	public static final String TYPE = "cloud-sharepoint";

	public static final String SETUP_GROUP = "basic";

	public static final String KEY_URL = "url";

	public static final String KEY_CLIENT_ID = "clientId";

	public static final String KEY_CLIENT_SECRET = "clientSecret";

	public static final String KEY_TENANT_ID = "clientTenantId";

	public static final String KEY_SITE_NAME = "siteName";

	public static final String KEY_REDIRECT_URI = "redirectUri";

	public static final String REDIRECT_URI = "https://storageauth.example";

	/**
	 * The {company} part is literal text, not a String.format placeholder, so formatting this
	 * value leaves it unchanged.
	 */
	public static final String URL_VALUE = "https://{company}.sharepoint.com";

	public static final String GRAPH_URL = "https://graph.microsoft.com";

	/**
	 * Takes two %s arguments in order, for example format("h", "s") gives "/sites/h:/sites/s/";
	 * URL_PATTERN is the same path without the trailing slash.
	 */
	public static final String GRAPH_URL_PATTERN = "/sites/%s:/sites/%s/";

	public static final String TOKEN_ENDPOINT_PATTERN = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

	public static final String SHAREPOINT_FILE_STORAGE = "Sharepoint File Storage";

	public static final String DEFAULT_SCOPE = "https://graph.microsoft.com/.default";

	/**
	 * Adds offline_access to DEFAULT_SCOPE, separated by a space, so the value contains whitespace
	 * if it is put into a URL as is.
	 */
	public static final String REFRESH_TOKEN_SCOPE = "https://graph.microsoft.com/.default offline_access";

	public static final String URL_PATTERN = "/sites/%s:/sites/%s";

	public static final String TENANT_NAME = "ExampleTenant";

	public static final String GET_DRIVE_ID_URL_PATTERN = "/sites/%s/drives";

	public static final String HOSTNAME = "company.sharepoint.example";

	public static final String ATTACHMENTS_COLUMN = "Attachments";

	/**
	 * Format for caching keys built from five parts
	 */
	public static final String CACHE_KEY_FORMAT = "%s-%s-%s-%s-%s";

	/**
	 * Flag to indicate that a name already exists for some container
	 */
	public static final String NAME_ALREADY_EXISTS = "nameAlreadyExists";

	/**
	 * Authentication method
	 */
	public static final String KEY_AUTH = "authMethod";

	/**
	 * Access token
	 */
	public static final String KEY_ACCESS_TOKEN = "accessToken";

	/**
	 * Refresh token
	 */
	public static final String KEY_REFRESH_TOKEN = "refreshToken";

	/**
	 * Expiration time
	 */
	public static final String KEY_EXPIRATION_TIME = "expirationTime";

	/**
	 * Authentication flow types
	 */
	public static final String APPLICATION_FLOW = "appFlow";

	public static final String DELEGATED_FLOW = "delFlow";

	/**
	 * Takes four arguments in order: the tenant path segment, then client_id, redirect_uri and
	 * scope. String.format inserts them exactly as given, with no URL encoding.
	 */
	public static final String AUTHORIZE_URL_PATTERN = "https://login.microsoftonline.com/%s/oauth2/v2.0/authorize?client_id=%s&response_type=code&redirect_uri=%s&response_mode=query&scope=%s";

}
