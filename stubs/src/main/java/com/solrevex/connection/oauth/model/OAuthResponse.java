// Stand-in for the SolreVex Studio core: the token endpoint's JSON reply, read field by field.
package com.solrevex.connection.oauth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthResponse {

	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("refresh_token")
	private String refreshToken;
	@JsonProperty("token_type")
	private String tokenType;
	/** Seconds the access token lives, 0 where the reply gives none. */
	@JsonProperty("expires_in")
	private long expiresIn;
	/** Seconds the refresh token lives, 0 where the reply gives none. */
	@JsonProperty("refresh_token_expires_in")
	private long refreshTokenExpiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public long getRefreshTokenExpiresIn() {
		return refreshTokenExpiresIn;
	}
}
