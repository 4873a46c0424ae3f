package com.solrevex.extension.admin.connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsRestException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.extension.admin.rest.responses.aihub.AuthInfoItemResponse;
import com.solrevex.extension.admin.rest.responses.aihub.AuthInfoResponse;
import com.solrevex.extension.admin.rest.responses.aihub.InstanceV10Response;
import com.solrevex.extension.admin.rest.responses.aihub.InstanceV9Response;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.TransportHttp;

/**
 * Reads an AI Hub connection ({@link AIHubConnectionHandler}) and authenticates requests to its server: servers from
 * version 10 on with a bearer token of the identity provider that '/api/v1/auth/info' names, older ones with the basic
 * credentials.
 */
public class AIHubConnectionManager {

	public static final String GROUP = "aihub";
	public static final String BASIC_AUTH = "basic_auth";
	public static final String TOKEN = "token";
	/** The version string of servers from version 10 on, as {@link RestUtility#getEndpointPath} reads it. */
	public static final String V10 = "above_10.0";

	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS).build();

	private final ConnectionConfiguration config;
	private String serverVersion;

	public AIHubConnectionManager(ConnectionInformationContainerIOObject con) {
		this.config = con.getConnectionInformation().getConfiguration();
	}

	private String value(String key) {
		return config.getValue(GROUP + "." + key);
	}

	/** The server address without a trailing '/'. */
	public String getAIHubUrl() {
		return StringUtils.removeEnd(StringUtils.trimToEmpty(value("server_url")), "/");
	}

	/**
	 * {@link #V10} when the server answers '/api/v1/instance', else the version that the older '/api/rest/public/instance'
	 * reports.
	 */
	public String getServerVersion() throws OperatorException {
		if (serverVersion == null) {
			try {
				String v10 = get(getAIHubUrl() + RestUtility.getEndpointPath(RequestPath.INSTANCE, V10));
				if (v10 != null) {
					RestUtility.getMapper().readValue(v10, InstanceV10Response.class);
					serverVersion = V10;
				} else {
					String v9 = get(getAIHubUrl() + RestUtility.getEndpointPath(RequestPath.INSTANCE, "9"));
					if (v9 == null) {
						throw new OperatorException("Cannot determine the version of the AI Hub at " + getAIHubUrl());
					}
					serverVersion = StringUtils.defaultIfBlank(RestUtility.getMapper().readValue(v9, InstanceV9Response.class)
							.getServerVersion(), "9");
				}
			} catch (IOException | AdminToolsException e) {
				throw new OperatorException(RestUtility.formatResponseException(e.getMessage()), e);
			}
		}
		return serverVersion;
	}

	/** The body of a successful GET, null for an error status. */
	private static String get(String url) throws IOException {
		try (Response response = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
			return response.isSuccessful() && response.body() != null ? response.body().string() : null;
		}
	}

	/**
	 * The identity provider's token of this connection: the stored offline token, or one that the provider gives for the
	 * user name and password.
	 */
	public String getIdentityProviderToken() throws AdminToolsException, OperatorException {
		if (TOKEN.equals(value("authentication"))) {
			AssertUtility.hasText(value("token"), "'token' cannot be blank");
			return value("token");
		}
		AssertUtility.hasText(value("user_name"), "'user_name' cannot be blank");
		return requestToken(new FormBody.Builder().add("grant_type", "password").add("scope", "offline_access")
				.add("username", value("user_name")).add("password", StringUtils.defaultString(value("password"))), "refresh_token");
	}

	/** The access token (a JWT) that the identity provider gives for its token. */
	public String getAuthToken(String identityProviderToken) throws AdminToolsException, OperatorException {
		AssertUtility.hasText(identityProviderToken, "'identityProviderToken' cannot be blank");
		return requestToken(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token",
				identityProviderToken), "access_token");
	}

	private String requestToken(FormBody.Builder form, String field) throws AdminToolsException, OperatorException {
		String authInfo;
		try {
			authInfo = get(getAIHubUrl() + RestUtility.getEndpointPath(RequestPath.AUTH, getServerVersion()));
			if (authInfo == null) {
				throw new AdminToolsRestException("No authentication information at " + getAIHubUrl());
			}
			AuthInfoItemResponse studio = RestUtility.getMapper().readValue(authInfo, AuthInfoResponse.class).getStudio();
			AssertUtility.notNull(studio, "No identity provider for studio clients");
			Request request = new Request.Builder().url(studio.getTokenUrl())
					.post(form.add("client_id", StringUtils.defaultString(studio.getClientId())).build()).build();
			try (Response response = CLIENT.newCall(request).execute()) {
				String body = response.body() == null ? "" : response.body().string();
				if (!response.isSuccessful()) {
					throw new AdminToolsRestException(StringUtils.defaultIfBlank(body, response.message()));
				}
				JsonNode token = RestUtility.getMapper().readTree(body).get(field);
				AssertUtility.notNull(token, "No " + field + " in the identity provider's reply");
				return token.asText();
			}
		} catch (IOException e) {
			throw new AdminToolsRestException(e.getMessage());
		}
	}

	/** Adds the Authorization header: a bearer token from version 10 on, else the basic credentials. */
	public Request.Builder addAuthentication(Request.Builder builder) throws AdminToolsException, OperatorException {
		if (V10.equals(getServerVersion())) {
			return builder.header("Authorization", "Bearer " + getAuthToken(getIdentityProviderToken()));
		}
		return builder.header("Authorization", Credentials.basic(StringUtils.defaultString(value("user_name")),
				StringUtils.defaultString(value("password"))));
	}

	/** Lets git over HTTP send the token as bearer authorization. */
	public TransportConfigCallback getTransportConfigCallback(String jwt) {
		return transport -> {
			if (transport instanceof TransportHttp) {
				((TransportHttp) transport).setAdditionalHeaders(Collections.singletonMap("Authorization", "Bearer " + jwt));
			}
		};
	}
}
