/*
 * Builds the Databricks OAuth 2.0 authorization URL with PKCE and gets tokens by POSTing form
 * bodies to "<oauth_url>/token", with no Basic header on either token request. All values come
 * from parameterMap. The field initializer fills it from getParameterDefinition, which makes a new
 * random state and PKCE pair on each call, and setParameterMap or setCPParameterMap replace it.
 * getDtoFromParameters copies the stored values into an OauthDto. authorize sends that dto's state
 * and code challenge, and exchangeAuthForToken must send the verifier of the same pair. Revocation
 * and refresh-token renewal always throw UnsupportedOperationException.
 */
package com.solrevex.connection.oauth.provider;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;
import com.solrevex.connection.oauth.PKCEGenerator;
import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.exception.AuthorizationException;
import com.solrevex.connection.oauth.model.OAuthResponse;
import com.solrevex.connection.valueprovider.ValueProviderParameter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

/**
 * OAuth provider implementation for Databricks authentication.
 *
 * <p>This provider implements OAuth 2.0 PKCE for Databricks.
 */
public final class OAuthDatabricksProvider implements OauthValueProvider {

    // Parameter names
    public static final String CODE_CHALLENGE = "code_challenge";
    public static final String CODE_VERIFIER = "code_verifier";
    public static final String CLIENT_ID = "client_id";
    public static final String OAUTH_URL = "oauth_url";
    public static final String REDIRECT_URL = "redirect_url";
    public static final String STATE = "state";

    /**
     * Returned by getType.
     */
    public static final String TYPE = "oauth_value_provider.databricks";

    /**
     * Appended after a single "/" in both token requests.
     */
    private static final String TOKEN_ENDPOINT = "token";
    /**
     * Sent, encoded, both in the authorization URL and in the code exchange body.
     */
    private static final String SCOPE = "sql offline_access";

    /**
     * Shared by every generateState call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Common parameters
    private Map<String, ? extends ValueProviderParameter> parameterMap = getParameterDefinition().stream()
            .collect(Collectors.toMap(ValueProviderParameter::getName, p -> p));

    private String name;

    @Override
    public List<ValueProviderParameter> getParameterDefinition() {
        // Each call makes a new pair, so the field initializer, and getParameters on a null map,
        // each hold a different verifier, challenge and state; the verifier and challenge must
        // come from the same call.
        PKCEGenerator.PKCEPair pkcePair = PKCEGenerator.generate();
        // Returned as a mutable ArrayList. Only the verifier and challenge are built with the
        // encrypted flag set, and OAUTH_URL starts with no value.
        return new ArrayList<>(List.of(
                SimpleValueProviderParameter.builder(OAUTH_URL).build(),
                SimpleValueProviderParameter
                        .builder(REDIRECT_URL)
                        .withValue("http://localhost:8020").build(),
                SimpleValueProviderParameter
                        .builder(CLIENT_ID)
                        .withValue("databricks-sql-jdbc").build(),
                SimpleValueProviderParameter.builder(STATE).withValue(generateState()).build(),
                SimpleValueProviderParameter
                        .builder(CODE_VERIFIER, true)
                        .withValue(pkcePair.codeVerifier()).build(),
                SimpleValueProviderParameter
                        .builder(CODE_CHALLENGE, true)
                        .withValue(pkcePair.codeChallenge()).build()
        ));
    }

    @Override
    public String getTokenProperty() {
        return "jdbc_properties.Auth_AccessToken";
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

        // Each key is reduced to its plain parameter name by extractParameterName, so lookups such
        // as OAUTH_URL match. Collectors.toMap throws IllegalStateException when two keys reduce
        // to the same name, and NullPointerException on a null value.
        this.parameterMap = parameterMap.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> OAuthProviderUtils.extractParameterName(e.getKey()),
                        Map.Entry::getValue));
    }

    @Override
    public TokenDto getAccessToken(String refreshToken) {
        OAuthProviderUtils.requireNonNull(parameterMap, "parameterMap");
        OAuthProviderUtils.requireNonBlank(refreshToken, "refreshToken");

        // A trailing slash is removed before "/" and TOKEN_ENDPOINT are appended. For example
        // ".../oidc/" and ".../oidc" both give ".../oidc/token".
        String oauthUrl = Strings.CS.removeEnd(getParameterValue(OAUTH_URL), "/") + "/";

        // Only the client id identifies the client here; no secret is sent.
        String body = "client_id=" + OAuthProviderUtils.encode(getParameterValue(CLIENT_ID)) +
                "&grant_type=refresh_token" +
                "&refresh_token=" + OAuthProviderUtils.encode(refreshToken);

        // With authorize false, OAuthTokenClient builds no Basic header, so parameterMap is not
        // read there. Client errors reach the caller as AuthorizationException without being
        // wrapped again.
        return new TokenDto(OAuthTokenClient.doRequest(parameterMap, oauthUrl + TOKEN_ENDPOINT, body, false));
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Seven entries. Only Auth_AccessToken names the injector "oauth_providers:oauth_client". It
     * is enabled, not editable and required. httpPath is enabled, editable and optional, and the
     * rest are enabled, not editable and required.
     */
    public List<UXFineGrainedConfigurationParameter> getAdvancedParameters() {
        return List.of(
                SimpleConfigurationParameter.of("Auth_AccessToken", "", false, true,
                        "oauth_providers:oauth_client", false, true),

                SimpleConfigurationParameter.of("UID", "token", true, false, true),

                SimpleConfigurationParameter.of("EnableTokenCache", "0", true, false, true),

                SimpleConfigurationParameter.of("transportMode", "http", true, false, true),

                SimpleConfigurationParameter.of("httpPath", "", true),

                SimpleConfigurationParameter.of("AuthMech", "11", true, false, true),

                SimpleConfigurationParameter.of("Auth_Flow", "0", true, false, true)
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
        // A map set to null reads as empty rather than failing.
        if (parameterMap == null) {
            return Collections.emptyMap();
        }

        // A new map, but the parameter objects are shared, so setValue on a returned entry changes
        // this provider's values; a null value makes toMap throw NullPointerException.
        return parameterMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue()
                ));
    }

    public List<ValueProviderParameter> getParameters() {
        // With no map, new definitions are returned, carrying a new state and PKCE pair each time.
        return parameterMap == null ? getParameterDefinition() : new ArrayList<>(parameterMap.values());
    }

    public String authorize(OauthDto oauthDto) {
        OAuthProviderUtils.requireNonNull(oauthDto, "oauthDto");

        String baseUrl = Strings.CS.removeEnd(oauthDto.getOauthUrl(), "/");
        Map<String, String> additionalParams = oauthDto.getAdditionalParams();

        // Client id and redirect must be non-empty and are encoded. State and challenge must be
        // non-empty and go in unencoded; generateState yields only URL-safe Base64 characters.
        return baseUrl
                + "/authorize?client_id="
                + OAuthProviderUtils.encode(OAuthProviderUtils.requireNonEmpty(oauthDto.getClientId(), CLIENT_ID))
                + "&redirect_uri="
                + OAuthProviderUtils.encode(OAuthProviderUtils.requireNonEmpty(oauthDto.getRedirectUri(), REDIRECT_URL))
                + "&response_type=code"
                + "&state="
                + OAuthProviderUtils.requireNonEmpty(additionalParams.get(STATE), STATE)
                + "&code_challenge="
                + OAuthProviderUtils.requireNonEmpty(additionalParams.get(CODE_CHALLENGE), CODE_CHALLENGE)
                + "&code_challenge_method=S256"
                + "&scope=" + OAuthProviderUtils.encode(SCOPE);
    }

    public TokenDto exchangeAuthForToken(String code, OauthDto oauthDto) {
        OAuthProviderUtils.requireNonNull(oauthDto, "oauthDto");
        OAuthProviderUtils.requireNonBlank(code, "code");

        try {
            // The code_verifier is taken from the same dto whose challenge authorize sent.
            String body = "client_id=" + OAuthProviderUtils.encode(oauthDto.getClientId()) +
                    "&grant_type=authorization_code" +
                    "&redirect_uri=" + OAuthProviderUtils.encode(oauthDto.getRedirectUri()) +
                    "&scope=" + OAuthProviderUtils.encode(SCOPE) +
                    "&code_verifier=" + OAuthProviderUtils.encode(oauthDto.getAdditionalParams().get(CODE_VERIFIER)) +
                    "&code=" + OAuthProviderUtils.encode(code);

            OAuthResponse response = OAuthTokenClient.doRequest(oauthDto,
                    Strings.CS.removeEnd(oauthDto.getOauthUrl(), "/") + "/" + TOKEN_ENDPOINT,
                    body,
                    false
            );
            return new TokenDto(response);
        } catch (Exception e) {
            // Every failure, including an AuthorizationException from the client, is wrapped in a
            // new AuthorizationException with this message.
            throw new AuthorizationException("Failed to exchange authorization code for token", e);
        }
    }

    public OauthDto getDtoFromParameters() {
        OAuthProviderUtils.requireNonNull(parameterMap, "parameterMap");

        // Map.of throws NullPointerException if state, challenge or verifier is null, so these
        // three need values in parameterMap.
        return OauthDto.builder()
                .clientId(getParameterValue(CLIENT_ID))
                .redirectUri(getParameterValue(REDIRECT_URL))
                .oauthUrl(getParameterValue(OAUTH_URL))
                .additionalParams(Map.of(
                        STATE, getParameterValue(STATE),
                        CODE_CHALLENGE, getParameterValue(CODE_CHALLENGE),
                        CODE_VERIFIER, getParameterValue(CODE_VERIFIER)
                ))
                .build();
    }

    public boolean revokeAccessToken(TokenDto tokenDto) {
        throw new UnsupportedOperationException("Databricks token revocation is not yet implemented");
    }

    /**
     * @throws UnsupportedOperationException as Databricks refresh token renewal is not yet implemented
     */
    public TokenDto renewRefreshToken(String refreshToken, OauthDto oauthDto) {
        throw new UnsupportedOperationException("Databricks refresh token renewal is not yet implemented");
    }

    @Override
    public List<String> getHiddenParameterNames() {
        // The PKCE values, also the two parameters built as encrypted.
        return List.of(CODE_VERIFIER, CODE_CHALLENGE);
    }

    private String getParameterValue(String paramName) {
        // NullPointerException if the name is absent from parameterMap.
        return parameterMap.get(paramName).getValue();
    }

    private static String generateState() {
        // 32 random bytes give 256 bits, which Base64 URL encoding without padding writes as 43
        // characters.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

}
