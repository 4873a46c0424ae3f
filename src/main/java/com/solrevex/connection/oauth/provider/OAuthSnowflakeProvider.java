/*
 * Builds the Snowflake OAuth 2.0 authorization-code URL and gets tokens by POSTing form bodies to
 * "<oauth_url>/token-request", always with an HTTP Basic header made from the client id and
 * secret. parameterMap starts from getParameterDefinition and is replaced by setParameterMap or
 * setCPParameterMap. getDtoFromParameters copies the credentials and URLs into an OauthDto and
 * adds a new random state. authorize and exchangeAuthForToken then work from that dto. Two methods
 * refresh tokens with the same body: getAccessToken takes its credentials from parameterMap, and
 * renewRefreshToken takes them from a dto. Revocation always throws UnsupportedOperationException.
 */
package com.solrevex.connection.oauth.provider;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;
import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.exception.AuthorizationException;
import com.solrevex.connection.oauth.model.OAuthResponse;
import com.solrevex.connection.valueprovider.ValueProviderParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

/**
 * OAuth provider implementation for Snowflake authentication.
 *
 * <p>This provider implements OAuth 2.0 authorization code flow for Snowflake,
 * including token refresh.
 */
public final class OAuthSnowflakeProvider implements OauthValueProvider {

    // Parameter names
    public static final String CLIENT_ID = "client_id";
    /**
     * OAuthTokenClient reads the client id and secret from a parameter map under these two
     * constants, so renaming their values breaks the Basic header built by getAccessToken.
     */
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REDIRECT_URL = "redirect_url";
    public static final String OAUTH_URL = "oauth_url";

    /**
     * Returned by getType.
     */
    public static final String TYPE = "oauth_value_provider.snowflake";

    /**
     * Appended to OAUTH_URL after a single "/", whether or not that URL ends with "/".
     */
    private static final String TOKEN_ENDPOINT = "token-request";
    /**
     * The encoded refresh token is appended directly after this prefix.
     */
    private static final String REFRESH_TOKEN_BODY = "grant_type=refresh_token&refresh_token=";
    /**
     * Key of the dto's random state, sent with the authorization and checked on its callback.
     */
    private static final String STATE = "state";

    // Common parameters
    private Map<String, ? extends ValueProviderParameter> parameterMap = getParameterDefinition().stream()
            .collect(Collectors.toMap(ValueProviderParameter::getName, p -> p));

    private String name;

    @Override
    public List<ValueProviderParameter> getParameterDefinition() {
        // Only the client secret is marked encrypted. OAUTH_URL and CLIENT_ID start with no value,
        // and unlike Databricks there is no state or PKCE parameter here.
        return new ArrayList<>(List.of(
                SimpleValueProviderParameter.builder(OAUTH_URL).build(),
                SimpleValueProviderParameter
                        .builder(REDIRECT_URL)
                        .withValue("https://oauth-redirect.example")
                        .build(),
                SimpleValueProviderParameter.builder(CLIENT_ID).build(),
                SimpleValueProviderParameter.builder(CLIENT_SECRET, true).build()
        ));
    }

    @Override
    public String getTokenProperty() {
        return "jdbc_properties.token";
    }

    @Override
    public void setParameterMap(Map<String, ValueProviderParameter> parameterMap) {
        // Replaces the whole map. A key missing from it later makes getParameterValue throw
        // NullPointerException.
        this.parameterMap = parameterMap;
    }

    @Override
    public void setCPParameterMap(Map<String, ConfigurationParameter> parameterMap) {
        OAuthProviderUtils.requireNonNull(parameterMap, "parameterMap");

        // Keys are reduced to plain parameter names. Duplicate reduced names make toMap throw
        // IllegalStateException, and a null value makes it throw NullPointerException.
        this.parameterMap = parameterMap.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> OAuthProviderUtils.extractParameterName(e.getKey()),
                        Map.Entry::getValue));
    }

    @Override
    public TokenDto getAccessToken(String refreshToken) {
        OAuthProviderUtils.requireNonNull(parameterMap, "parameterMap");
        OAuthProviderUtils.requireNonBlank(refreshToken, "refreshToken");

        try {
            String oauthUrl = getParameterValue(OAUTH_URL);
            // With authorize true, the Basic header is built from this map's CLIENT_ID and
            // CLIENT_SECRET entries.
            return new TokenDto(OAuthTokenClient.doRequest(parameterMap,
                    Strings.CS.removeEnd(oauthUrl, "/") + "/" + TOKEN_ENDPOINT,
                    getRequestBody(refreshToken), true));
        } catch (Exception e) {
            // Every failure, including an AuthorizationException from the client, is rewrapped
            // with this message.
            throw new AuthorizationException("Failed to get access token from refresh token", e);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public List<UXFineGrainedConfigurationParameter> getAdvancedParameters() {
        // Four entries. Only "token" names the injector "oauth_providers:oauth_client". token and
        // authenticator are not editable but required, while database and warehouse are editable
        // and optional.
        return List.of(
                SimpleConfigurationParameter.of("token", "", false,
                        "oauth_providers:oauth_client", false, true),

                SimpleConfigurationParameter.of("authenticator", "oauth", false,
                        null, false, true),

                SimpleConfigurationParameter.of("database", ""),

                SimpleConfigurationParameter.of("warehouse", "")
        );
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, ValueProviderParameter> getParameterMap() {
        // A map set to null reads as empty.
        if (parameterMap == null) {
            return Collections.emptyMap();
        }

        // A new map sharing the parameter objects, so setValue on an entry changes this provider's
        // values.
        return parameterMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue()
                ));
    }

    public List<ValueProviderParameter> getParameters() {
        // With no map, fresh definitions are returned, with OAUTH_URL and CLIENT_ID unset.
        return parameterMap == null ? getParameterDefinition() : new ArrayList<>(parameterMap.values());
    }

    public String authorize(OauthDto oauthDto) {
        OAuthProviderUtils.requireNonNull(oauthDto, "oauthDto");
        // Client id, redirect and URL are only null-checked; the state must also be non-empty.
        OAuthProviderUtils.requireNonNull(oauthDto.getClientId(), CLIENT_ID);
        OAuthProviderUtils.requireNonNull(oauthDto.getRedirectUri(), REDIRECT_URL);
        OAuthProviderUtils.requireNonNull(oauthDto.getOauthUrl(), OAUTH_URL);

        String baseUrl = Strings.CS.removeEnd(oauthDto.getOauthUrl(), "/");

        // The dto's random state is sent, but unlike Databricks no PKCE values. The scope asks for a
        // refresh token.
        return baseUrl
                + "/authorize?client_id="
                + OAuthProviderUtils.encode(oauthDto.getClientId())
                + "&redirect_uri="
                + OAuthProviderUtils.encode(oauthDto.getRedirectUri())
                + "&response_type=code"
                + "&state="
                + OAuthProviderUtils.encode(OAuthProviderUtils.requireNonEmpty(oauthDto.getAdditionalParams().get(STATE), STATE))
                + "&scope=refresh_token";
    }

    public TokenDto exchangeAuthForToken(String code, OauthDto oauthDto) {
        OAuthProviderUtils.requireNonNull(oauthDto, "oauthDto");
        OAuthProviderUtils.requireNonBlank(code, "code");

        try {
            // No client id is in the body; the client is identified by the Basic header that the
            // true flag below adds from this dto.
            String body = "grant_type=authorization_code&redirect_uri="
                    + OAuthProviderUtils.encode(oauthDto.getRedirectUri())
                    + "&code=" + OAuthProviderUtils.encode(code);

            OAuthResponse response = OAuthTokenClient.doRequest(oauthDto,
                    Strings.CS.removeEnd(oauthDto.getOauthUrl(), "/") + "/" + TOKEN_ENDPOINT,
                    body,
                    true
            );
            return new TokenDto(response);
        } catch (Exception e) {
            throw new AuthorizationException("Failed to exchange authorization code for token", e);
        }
    }

    public OauthDto getDtoFromParameters() {
        // CLIENT_SECRET is included so the token exchange can build its Basic header from this
        // dto. Each dto carries a new random state for one authorization.
        OAuthProviderUtils.requireNonNull(parameterMap, "parameterMap");

        // Map.of holds only the generated state, which is never null. The other builder values can
        // be null if parameterMap holds no value for them.
        return OauthDto.builder()
                .clientId(getParameterValue(CLIENT_ID))
                .clientSecret(getParameterValue(CLIENT_SECRET))
                .redirectUri(getParameterValue(REDIRECT_URL))
                .oauthUrl(getParameterValue(OAUTH_URL))
                .additionalParams(Map.of(STATE, UUID.randomUUID().toString()))
                .build();
    }

    public boolean revokeAccessToken(TokenDto tokenDto) {
        throw new UnsupportedOperationException("Snowflake token revocation is not yet implemented");
    }

    /**
     * Unlike getAccessToken, the URL and the Basic credentials come from the given dto, not from
     * parameterMap.
     */
    public TokenDto renewRefreshToken(String refreshToken, OauthDto oauthDto) {
        OAuthProviderUtils.requireNonNull(oauthDto, "oauthDto");
        OAuthProviderUtils.requireNonBlank(refreshToken, "refreshToken");

        try {
            String oauthUrl = oauthDto.getOauthUrl();
            return new TokenDto(OAuthTokenClient.doRequest(oauthDto,
                    Strings.CS.removeEnd(oauthUrl, "/") + "/" + TOKEN_ENDPOINT,
                    getRequestBody(refreshToken), true));
        } catch (Exception e) {
            throw new AuthorizationException("Failed to get access token from refresh token", e);
        }
    }

    /**
     * Builds the request body for refresh token requests.
     *
     * @param refreshToken the refresh token
     * @return the encoded request body
     */
    private String getRequestBody(String refreshToken) {
        return REFRESH_TOKEN_BODY
                + OAuthProviderUtils.encode(refreshToken);
    }

    private String getParameterValue(String paramName) {
        // NullPointerException if the name is absent from parameterMap.
        return parameterMap.get(paramName).getValue();
    }
}
