/*
 * Keeps the state of a two-step sign-in: startOAuth only builds an address from the client and
 * tenant fields, and endOAuth trades the returned code for tokens and overwrites the three token
 * fields, which getToken and the getters then read. The setters change the client, secret and
 * tenant for later calls, so they must run before startOAuth.
 */
package com.solrevex.extension.sharepoint.operator.delegatedsharepoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.constants.SharepointConstants;
import com.solrevex.extension.sharepoint.model.TokenResponse;
import com.solrevex.parameter.OAuthMechanism;

/**
 * The delegated sign-in of a SharePoint connection: the authorize address for the app's client and tenant, and the
 * code traded for an access token, its expiry (epoch seconds) and a refresh token.
 */
public class SharepointOauth implements OAuthMechanism {

	private String clientId;
	private String clientSecret;
	private String tenantId;
	private String accessToken;
	private long expirationTime;
	private String refreshToken;

	public SharepointOauth(String clientId, String clientSecret, String tenantId, String accessToken, long expirationTime,
			String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tenantId = tenantId;
		this.accessToken = accessToken;
		this.expirationTime = expirationTime;
		this.refreshToken = refreshToken;
	}

	@Override
	public String startOAuth() {
		// The values are passed in the order tenant, client, redirect, scope; the redirect and
		// scope are URL-encoded because they go into the address as query values.
		String url = String.format(SharepointConstants.AUTHORIZE_URL_PATTERN, tenantId, clientId,
				encode(SharepointConstants.REDIRECT_URI), encode(SharepointConstants.REFRESH_TOKEN_SCOPE));
		return SharepointAppClient.atLoginAddress(url);
	}

	@Override
	public String endOAuth(String code) {
		try {
			TokenResponse response = SharepointAppClient.getAccessToken(tenantId, clientId, clientSecret,
					SharepointConstants.REDIRECT_URI, code);
			accessToken = response.getAccessToken();
			// The expiry is stored as an absolute epoch second: an expires_in of 3600 received at
			// second 1,000,000 gives 1,003,600.
			expirationTime = Instant.now().getEpochSecond() + response.getExpiresIn();
			refreshToken = response.getRefreshToken();
		} catch (IOException e) {
			// A failed exchange comes back as the error message and leaves the earlier tokens in
			// place; a null return means the exchange worked.
			return e.getMessage();
		}
		return null;
	}

	@Override
	public String getToken() {
		return accessToken;
	}

	@Override
	public boolean isOAuth2() {
		return true;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
