// Stand-in for the SolreVex Studio core: what an OAuth client needs for the authorization and token requests.
package com.solrevex.connection.oauth.cloud;

import java.util.Map;

public final class OauthDto {

	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;
	private final String oauthUrl;
	private final Map<String, String> additionalParams;

	private OauthDto(Builder b) {
		this.clientId = b.clientId;
		this.clientSecret = b.clientSecret;
		this.redirectUri = b.redirectUri;
		this.oauthUrl = b.oauthUrl;
		this.additionalParams = b.additionalParams == null ? Map.of() : b.additionalParams;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getOauthUrl() {
		return oauthUrl;
	}

	public Map<String, String> getAdditionalParams() {
		return additionalParams;
	}

	public static final class Builder {

		private String clientId;
		private String clientSecret;
		private String redirectUri;
		private String oauthUrl;
		private Map<String, String> additionalParams;

		public Builder clientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		public Builder clientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		public Builder redirectUri(String redirectUri) {
			this.redirectUri = redirectUri;
			return this;
		}

		public Builder oauthUrl(String oauthUrl) {
			this.oauthUrl = oauthUrl;
			return this;
		}

		public Builder additionalParams(Map<String, String> additionalParams) {
			this.additionalParams = additionalParams;
			return this;
		}

		public OauthDto build() {
			return new OauthDto(this);
		}
	}
}
