/*
 * Runs the interactive OAuth authorization-code exchange for an end user and turns the resulting
 * tokens into UserCredentials for the Google client libraries. startOAuth builds the flow and
 * returns the consent URL; endOAuth, which needs that flow, exchanges the code the user pastes
 * back, caches a UserToken in the static map under its combined key and keeps that key for
 * getToken. getCredential later resolves a key from the map, or parses it back into its two
 * tokens, and each UserToken builds its credentials only once.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.UserCredentials;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that represents a Google OAuth application.
 */
public class GoogleOAuth implements OAuthMechanism {

    private static final String CLIENT_ID =
            "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Map of all user tokens currently held by active connections
     */
    private static Map<String, UserToken> allUserTokens = new ConcurrentHashMap<>();

    private List<String> requestedScopes = null;

    private AuthorizationCodeFlow flow;

    private String userTokenKey;

    public GoogleOAuth(String... requestedScopes){
        this.requestedScopes = Arrays.asList(requestedScopes);
    }

    /**
     * Holds in-memory settings for a user token. Generates and caches a {@link UserCredentials} on demand.
     */
    public static class UserToken {

        /**
         * Joins the two tokens in getKey and splits them in fromUserTokenKey at its first
         * occurrence, so the round trip holds only while the access token does not contain it.
         */
        private static final String ACCESS_REFRESH_TOKEN_SEPARATOR = "|";

        private final String originalAccessTokenString;
        private final String refreshToken;
        private final Long expirationInMillis;

        /**
         * Locking object for credential creation
         */
        private final Object credentialLock = new Object();

        /**
         * Lazily created credentials
         */
        private volatile UserCredentials credentials = null;

        /**
         * Expiry becomes an absolute time: with 3600 seconds reported at clock time T ms,
         * expirationInMillis is T + 3,600,000. A missing expiry stays null.
         */
        public static UserToken fromTokenResponse(TokenResponse resp){
            Long expiresInSeconds = resp.getExpiresInSeconds();
            return new UserToken(resp.getAccessToken(),
                    resp.getRefreshToken(),
                    expiresInSeconds == null ? null
                            : Long.valueOf(System.currentTimeMillis() + expiresInSeconds * 1000L));
        }

        public static UserToken fromUserTokenKey(String userTokenKey){
            // the first is the access token, the second is the refresh token
            int separatorIndex = userTokenKey.indexOf(ACCESS_REFRESH_TOKEN_SEPARATOR);
            // Index -1 means no separator and 0 an empty access token; both are rejected. For
            // abc|def the index is 3, giving access token abc and refresh token def.
            if (separatorIndex < 1) {
                throw new IllegalArgumentException(I18N.getErrorMessage("error.google.storage.token_missing_separator.label"));
            }
            // A parsed key carries no expiry, so the current time is recorded, marking the access
            // token as expiring now.
            return new UserToken (userTokenKey.substring(0, separatorIndex),
                    userTokenKey.substring(separatorIndex + ACCESS_REFRESH_TOKEN_SEPARATOR.length()),
                    new Date().getTime());
        }

        private UserToken(String aToken, String rToken, Long expiration) {
            this.originalAccessTokenString = aToken;
            this.refreshToken = rToken;
            this.expirationInMillis = expiration;
        }

        public String getKey(){
            return originalAccessTokenString + ACCESS_REFRESH_TOKEN_SEPARATOR + refreshToken;
        }


        public UserCredentials getCredentials() {
            if (credentials == null){
                // Double-checked creation on the volatile field: concurrent first callers build
                // one UserCredentials, and every later call returns that same instance.
                synchronized (this.credentialLock) { // make sure credentials returned do not differ
                    if (credentials == null) {
                        credentials = UserCredentials.newBuilder()
                                .setRefreshToken(refreshToken)
                                .setAccessToken(new AccessToken(originalAccessTokenString,
                                        new Date(expirationInMillis)))
                                .setClientId(CLIENT_ID)
                                .setClientSecret(CLIENT_SECRET)
                                .build();
                    }
                }
            }
            return credentials;
        }
    }

    @Override
    public String startOAuth() {
        // Offline access with a forced approval prompt asks Google to return a refresh token on
        // each exchange, which UserToken needs to build its credentials.
        flow = new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                CLIENT_ID, CLIENT_SECRET, requestedScopes)
                .setAccessType("offline")
                .setApprovalPrompt("force")
                .build();

        return flow.newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob").build();
    }

    @Override
    public String endOAuth(String code) {
        // Uses the flow from the latest startOAuth on this instance, so startOAuth must run first;
        // the redirect URI must match the one in the authorization URL.
        AuthorizationCodeTokenRequest req = flow.newTokenRequest(code).setRedirectUri("urn:ietf:wg:oauth:2.0:oob");
        try {
            TokenResponse resp = req.execute();
            // additionally, add the access token and refresh token to the caches
            UserToken userToken = UserToken.fromTokenResponse(resp);
            userTokenKey = userToken.getKey();
            allUserTokens.put(userTokenKey, userToken);
        } catch (IOException e) {
            // Failure comes back as the returned message and success as null; on failure
            // userTokenKey keeps its earlier value.
            return e.getMessage();
        }
        return null;
    }

    @Override
    public String getToken() {
        return userTokenKey;
    }

    @Override
    public boolean isOAuth2() {
        return true;
    }

    /**
     * Produces a Google Credential by translating the user token key, which contains access token and refresh token.
     */
    public static UserCredentials getCredential(String userTokenKey) throws IOException {
        if (!allUserTokens.containsKey(userTokenKey)){
            // The map is concurrent, but locking it makes the check and put one step, so
            // concurrent callers parse a key into only one UserToken.
            synchronized (allUserTokens) { // quick synchronize within caching to make sure we don't get multiple authorizations
                if (!allUserTokens.containsKey(userTokenKey)) {
                    allUserTokens.put(userTokenKey, UserToken.fromUserTokenKey(userTokenKey));
                }
            }
        }
        return allUserTokens.get(userTokenKey).getCredentials();
    }
}
