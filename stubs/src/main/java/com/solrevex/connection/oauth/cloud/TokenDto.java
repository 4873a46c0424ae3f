// Stand-in for the SolreVex Studio core: stored OAuth credentials, the tokens with their expiry times (epoch milliseconds).
package com.solrevex.connection.oauth.cloud;

import com.google.gson.Gson;
import com.solrevex.connection.oauth.model.OAuthResponse;

public class TokenDto {

	private String accessToken;
	private String refreshToken;
	private long expiresAt;
	private long refreshTokenExpiresAt;

	public TokenDto() {}

	/**
	 * The tokens of a reply, expiring its lifetimes from now; a reply without a refresh token lifetime gives a refresh
	 * token that does not expire.
	 */
	public TokenDto(OAuthResponse response) {
		long now = System.currentTimeMillis();
		this.accessToken = response.getAccessToken();
		this.refreshToken = response.getRefreshToken();
		this.expiresAt = now + response.getExpiresIn() * 1000;
		this.refreshTokenExpiresAt = response.getRefreshTokenExpiresIn() > 0 ? now + response.getRefreshTokenExpiresIn() * 1000
				: Long.MAX_VALUE;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public long getRefreshTokenExpiresAt() {
		return refreshTokenExpiresAt;
	}

	public String toJsonString() {
		return new Gson().toJson(this);
	}
}
