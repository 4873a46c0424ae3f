/*
 * A token answer read from JSON; the SerializedName marks map the snake_case keys onto these
 * fields, and a missing key leaves its field null.
 */
package com.solrevex.extension.insightshub.generated.api.oauth.model;

import com.google.gson.annotations.SerializedName;

/**
 * A token: the access token, its type and lifetime (seconds).
 */
public class AccessTokenResponse {

	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("token_type")
	private String tokenType;
	@SerializedName("expires_in")
	private Long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}
}
