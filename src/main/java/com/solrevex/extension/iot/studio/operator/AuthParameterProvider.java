package com.solrevex.extension.iot.studio.operator;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provide the parameter values (such as grant type, etc.) for the Authentication call body.
 */
public class AuthParameterProvider {
	private static final String GRANT_TYPE_PARAMETER = "grant_type";
	private static final String SCOPE_PARAMETER = "scope";
	private static final String CLIENT_ID_PARAMETER = "client_id";
	private static final String CLIENT_SECRET_PARAMETER = "client_secret";
	private static final String CLIENT_CREDENTIALS = "client_credentials";
	/**
	 * Space-separated scopes, all requested in a single token call.
	 */
	private static final String REQUIRED_SCOPES = "thing app category model query edge-app edge-distribution edge-rollout object";

	/**
	 * Get the authentication params.
	 *
	 * @return the parameters to be added to the body of the POST authentication call
	 */
	public static List<NameValuePair> getAuthParameters(ConnectionValues connectionValues) {
		// Client credentials form fields. List.of returns an immutable list, so callers cannot add
		// fields to it.
		final List<NameValuePair> params = List.of(
				new BasicNameValuePair(GRANT_TYPE_PARAMETER, CLIENT_CREDENTIALS),
				new BasicNameValuePair(SCOPE_PARAMETER, REQUIRED_SCOPES),
				new BasicNameValuePair(CLIENT_ID_PARAMETER, connectionValues.getClientId()),
				new BasicNameValuePair(CLIENT_SECRET_PARAMETER, connectionValues.getClientSecret())
		);
		return params;
	}
}
