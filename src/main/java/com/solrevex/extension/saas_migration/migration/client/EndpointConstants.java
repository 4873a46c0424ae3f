/*
 * Shared HTTP settings for the migration endpoints: one OkHttp client with a connect timeout from
 * WebServiceTools and a three-minute read timeout, the JSON media type, the authorization header
 * name and bearer prefix, and project API paths.
 */
package com.solrevex.extension.saas_migration.migration.client;

import com.solrevex.tools.WebServiceTools;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class EndpointConstants {

	/**
	 * Three minutes is 180000 ms, which fits easily in an int.
	 */
	private static final int READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(3L);
	public static final OkHttpClient HTTP_CLIENT = new OkHttpClient().newBuilder()
			.connectTimeout(WebServiceTools.TIMEOUT_URL_CONNECTION, TimeUnit.MILLISECONDS)
			.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
			.build();

	public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

	public static final String AUTH = "Authorization";
	/**
	 * The trailing space lets callers append the token directly, giving "Bearer " plus the token.
	 */
	public static final String BEARER = "Bearer ";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	public static final String API_PREFIX = "api";

	public static final String PROJECTS_ENDPOINT = "/project";

	/**
	 * This and LIST_PROJECT_PATH both resolve to the same string, "api/project".
	 */
	public static final String CREATE_PROJECT_PATH = API_PREFIX + PROJECTS_ENDPOINT;

	public static final String LIST_PROJECT_PATH = API_PREFIX + PROJECTS_ENDPOINT;

}
