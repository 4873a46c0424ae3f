package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * One client entry of the AI Hub '/api/v1/auth/info' response: the identity provider that issues tokens for that client.
 */
public class AuthInfoItemResponse {
	/** The identity provider's token endpoint. */
	private String tokenUrl;
	private String clientId;

	public String getTokenUrl() {
		return tokenUrl;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return "AuthInfoItemResponse{" + "tokenUrl='" + tokenUrl + '\'' + ", clientId='" + clientId + '\'' + '}';
	}
}
