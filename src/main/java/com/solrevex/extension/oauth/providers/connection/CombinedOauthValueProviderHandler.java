/*
 * Turns a value provider on a connection into an OAuth access token. It reads the provider type,
 * the client connection path and the stored JSON credentials from the value provider's parameters,
 * then instantiates the matching OauthValueProvider. It loads the referenced OAuth client
 * connection's configuration from the repository and passes it to that provider. injectValues
 * returns the stored access token while it is still valid, or else a token obtained with the
 * stored refresh token, keyed by the provider's token property. A missing setting, an unknown
 * provider, an unresolved or mismatching client connection, or expired credentials each yield an
 * empty map.
 */
package com.solrevex.extension.oauth.providers.connection;

import com.google.gson.Gson;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.connection.valueprovider.handler.BaseValueProviderHandler;
import com.solrevex.extension.oauth.providers.OAuthConnectionConfig;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This value provider handler can be used to retrieve an OAuth access token using configured providers.
 * It loads the parameters of the referenced OAuth client connection and injects the stored or refreshed
 * access token at the provider's token property.
 */
public class CombinedOauthValueProviderHandler extends BaseValueProviderHandler {

    /**
     * The shared instance handed to the value provider registry; the public constructor still
     * allows separate instances to be created.
     */
    private static final CombinedOauthValueProviderHandler INSTANCE = new CombinedOauthValueProviderHandler();

    /**
     * Reuses the OAuth client connection's type id, so this handler and the client connections
     * carry the same type string.
     */
    public static final String TYPE = OAuthClientConnectionHandler.TYPE;
    public static final String OAUTH_PROVIDER_TYPE = "oauth_provider_type";
    public static final String OAUTH_CLIENT_PATH = "oauth_client_path";
    public static final String OAUTH_CREDENTIALS = "oauth_credentials";
    /**
     * Group 1 is an optional leading slash, group 2 the literal Connections/ prefix and group 3
     * the rest of the path; normalization keeps only group 3.
     */
    private static final Pattern CONNECTION_PATH_PATTERN = Pattern.compile("(/?)(Connections/)(.+)");

    public static CombinedOauthValueProviderHandler getInstance() {
        return INSTANCE;
    }

    public CombinedOauthValueProviderHandler() {
        super(TYPE, getValueProviderParameters());
    }

    @Override
    public Map<String, String> injectValues(final ValueProvider vp,
                                            final Map<String, String> injectables,
                                            final Operator operator,
                                            final ConnectionInformation connection) {
        // Resolving the provider already copies the client connection's configuration into it via
        // setCPParameterMap, before any token is read or refreshed.
        OauthValueProvider oauthProvider = initializeOauthValueProvider(connection, vp);
        if (oauthProvider == null) {
            return Map.of();
        }

        // getParamValue turns a blank or absent credentials value into null, in which case nothing
        // is injected.
        String oauthCredentialsValue = getParamValue(vp.getParameterMap(), OAUTH_CREDENTIALS);

        if (oauthCredentialsValue != null) {
            Gson gson = new Gson();
            TokenDto oauthCredentials = gson.fromJson(oauthCredentialsValue, TokenDto.class);

            // The stored access token wins while the current time in epoch milliseconds is below
            // expiresAt. For example, an expiresAt 1000 ms in the future still injects it, while
            // an expiresAt of 0 counts as expired.
            if (oauthCredentials != null && StringUtils.isNotBlank(oauthCredentials.getAccessToken()) && hasNotExpired(oauthCredentials.getExpiresAt())) {
                return Map.of(oauthProvider.getTokenProperty(), oauthCredentials.getAccessToken());
            } else if (oauthCredentials != null && StringUtils.isNotBlank(oauthCredentials.getRefreshToken()) && hasNotExpired(oauthCredentials.getRefreshTokenExpiresAt())) {
                String accessToken = oauthProvider.getAccessToken(oauthCredentials.getRefreshToken()).getAccessToken();
                return Map.of(oauthProvider.getTokenProperty(), accessToken);
            }
        }
        // Reached when there are no credentials, when the JSON parses to null, or when both tokens
        // are blank or expired.
        return Map.of();
    }

    /**
     * Returns null on every failure, so callers need a single check. The order matters: the
     * provider type first selects the provider class and is then compared with the client
     * connection's stored provider_type.
     */
    public static OauthValueProvider initializeOauthValueProvider(ConnectionInformation connection, ValueProvider vp) {
        final Map<String, ValueProviderParameter> vpParams = vp.getParameterMap();
        final String oauthType = getParamValue(vpParams, OAUTH_PROVIDER_TYPE);
        final String oauthConnectionPath = getParamValue(vpParams, OAUTH_CLIENT_PATH);
        if (oauthType == null || oauthConnectionPath == null) {
            LogService.getRoot().warning("Oauth provider type or client path not set for value provider %s, cannot inject any value".formatted(vp.getName()));
            return null;
        }
        OauthValueProvider oauthProvider = OAuthProviderDiscovery.instantiateProvider(oauthType);
        if (oauthProvider == null) {
            LogService.getRoot().warning("Oauth provider %s not found for value provider %s, cannot inject any value".formatted(oauthType, vp.getName()));
            return null;
        }

        // restore value provider from oAuth client entry
        final Repository currentRepo = connection.getRepository();
        // For example, both my_client and /Connections/my_client become /Connections/my_client.
        String normalizedPath = normalizeConnectionPath(oauthConnectionPath);
        Map<String, ConfigurationParameter> parameters = getParametersFromConnectionPath(currentRepo, normalizedPath);
        // The client connection stores its provider type under the key basic.provider_type. The
        // empty map returned for an unresolved path also ends up in the warning branch.
        ConfigurationParameter typeParam = parameters.get(OAuthConnectionConfig.GROUP_BASIC + "." + OAuthConnectionConfig.PARAM_PROVIDER_TYPE);
        // A client connection configured for a different provider type is rejected, so its
        // settings are never applied to a provider of another type.
        if (typeParam == null || !oauthType.equals(typeParam.getValue())) {
            LogService.getRoot().warning("Oauth connection %s not found for value provider %s, cannot inject any value".formatted(normalizedPath, vp.getName()));
            return null;
        }
        oauthProvider.setCPParameterMap(parameters);
        return oauthProvider;
    }

    /**
     * Finds the connection in the repository at the specified location and returns its configuration parameters
     *
     * @param repository the repository to access for data
     * @param path       the path to the connection information data
     * @return the configuration parameters of the given path
     */
    public static Map<String, ConfigurationParameter> getParametersFromConnectionPath(final Repository repository, final String path) {
        // A blank path, a null repository and lookup failures all produce an empty immutable map
        // rather than null, so callers can call get on the result directly.
        if (path == null || path.isEmpty() || repository == null) {
            // no parameters found
            return Map.of();
        }
        try {
            final ConnectionEntry entry = getConnectionEntry(repository, path);
            // Only a ConnectionInformationContainerIOObject yields parameters; data of any other
            // type falls through to the empty map.
            final IOObject data = entry.retrieveData(null);
            if (data instanceof ConnectionInformationContainerIOObject connIOO) {
                // The lookup in initializeOauthValueProvider expects keys of the form group.name,
                // such as basic.provider_type.
                return connIOO.getConnectionInformation().getConfiguration().getKeyMap();
            }
        } catch (RepositoryException e) {
            // A missing entry arrives here as the RepositoryException thrown by
            // getConnectionEntry, so not-found is logged as a warning instead of being propagated.
            LogService.getRoot().log(Level.WARNING, e.getMessage(), e);
        }
        return Map.of(); // no parameters found
    }

    /**
     * @param oauthConnectionPath which could be absolute "/Connections/..." or relative "..."
     * @return path starting with "/Connections/..."
     */
    private static String normalizeConnectionPath(String oauthConnectionPath) {
        // matches requires the whole string to fit. For example, a/Connections/b does not match
        // and becomes /Connections/a/Connections/b, while Connections/b becomes /Connections/b.
        Matcher matcher = CONNECTION_PATH_PATTERN.matcher(oauthConnectionPath);
        if (matcher.matches()) {
            return "/Connections/" + matcher.group(3);
        } else {
            return "/Connections/" + oauthConnectionPath;
        }
    }

    private static String getParamValue(final Map<String, ValueProviderParameter> vpParams, final String paramName) {
        final ValueProviderParameter param = vpParams.get(paramName);
        if (param != null) {
            // stripToNull trims the value and maps blank or null to null, so unset and
            // whitespace-only parameters are treated alike.
            return StringUtils.stripToNull(param.getValue());
        }
        return null;
    }

    private static boolean hasNotExpired(final long expiresAt) {
        // A value exactly equal to the current time already counts as expired.
        return System.currentTimeMillis() < expiresAt;
    }

    private static List<ValueProviderParameter> getValueProviderParameters() {
        // Only the credentials parameter is built with the extra true argument to getVPPBuilder.
        return List.of(
                ParameterUtility.getVPPBuilder(OAUTH_PROVIDER_TYPE).build(),
                ParameterUtility.getVPPBuilder(OAUTH_CLIENT_PATH).build(),
                ParameterUtility.getVPPBuilder(OAUTH_CREDENTIALS, true).build()
        );
    }

    private static ConnectionEntry getConnectionEntry(final Repository repository, final String path) throws RepositoryException {
        // A null result from locateData is turned into an exception, so
        // getParametersFromConnectionPath handles not-found and repository errors in one catch.
        ConnectionEntry entry = repository.locateData(path, ConnectionEntry.class, true);
        if (entry == null) {
            throw new RepositoryException("Connection entry not found at path " + path);
        }
        return entry;
    }
}
