package com.solrevex.extension.remote.keycloak.dto;

/** Json wrapper class for one part of the AIHub auth info response: where and as which client it signs in */
public class AuthInfoItemResponse {

	private String authUrl;
	private String realm;
	private String clientId;

	public String getAuthUrl() {
		return authUrl;
	}

	public String getRealm() {
		return realm;
	}

	public String getClientId() {
		return clientId;
	}
}
