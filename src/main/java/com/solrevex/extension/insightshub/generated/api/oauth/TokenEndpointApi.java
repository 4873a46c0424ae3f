/*
 * Requests an access token from the oauth service by POSTing a form through one ApiClient and
 * reading the answer into AccessTokenResponse.
 */
package com.solrevex.extension.insightshub.generated.api.oauth;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.oauth.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.oauth.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.oauth.model.AccessTokenResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The token endpoint: a token for the client's credentials (sent as basic authentication).
 */
public class TokenEndpointApi {

	private final ApiClient client;

	public TokenEndpointApi(ApiClient client) {
		this.client = client;
	}

	public AccessTokenResponse tokenEndpointPostClientCredentialsGrant(String grantType, String appName, String appVersion)
			throws ApiException {
		// LinkedHashMap keeps insertion order, so the form fields iterate as grant_type, appName,
		// appVersion; null arguments are still put in as entries.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", grantType);
		form.put("appName", appName);
		form.put("appVersion", appVersion);
		// The form fills invoke's sixth slot, while the body slot stays null.
		return client.invoke("POST", "/oauth/token", query(), null, null, form, AccessTokenResponse.class);
	}
}
