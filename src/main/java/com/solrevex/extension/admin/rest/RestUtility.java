/*
 * Builds server endpoint paths for a RequestPath and a version string, choosing the "/api/v1"
 * layout for the version "above_10.0" and the "/executions" layout for every other version. It
 * also owns one static Jackson mapper, configured once in the static block, that response classes
 * share to read and write JSON through fields. Query strings are built from a map with UTF-8 URL
 * encoding. Error text is taken from an OkHttp response, preferring the status message over the
 * parsed body. All members are static and the class cannot be instantiated.
 */
package com.solrevex.extension.admin.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.responses.aihub.AiHubErrorResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for Admin Extension Rest calls.
 */
public final class RestUtility {
	/**
	 * Prepended to every v9 path except GIT and INSTANCE, which return a complete path of their
	 * own.
	 */
	private static final String V9_ENDPOINT_PREFIX = "/executions";
	private static final String V10_ENDPOINT_PREFIX = "/api/v1";

	private static final String V9_ENDPOINT_METRICS = "/metrics/resources/server";
	private static final String V10_ENDPOINT_METRICS = "/metrics";
	private static final String V9_END_POINT_SCHEDULES = "/schedules";
	private static final String V10_END_POINT_SCHEDULES = "/schedules";
	private static final String V9_END_POINT_JOBS = "/jobs";
	private static final String V10_END_POINT_JOBS = "/jobs";
	private static final String V9_END_POINT_JOBS_STOP = "/jobs/stop";
	private static final String V10_END_POINT_JOBS_STOP = "/jobs/stop";
	private static final String V9_END_POINT_JOBS_LOGS = "/logs/jobs";
	private static final String V10_END_POINT_JOBS_LOGS = "/logs/jobs";
	private static final String V9_END_POINT_REPOSITORIES = "/repositories";
	private static final String V10_END_POINT_REPOSITORIES = "/repositories";
	/**
	 * Already carries the prefix, giving "/executions/git", because the GIT case returns it
	 * directly instead of appending to the builder.
	 */
	private static final String V9_END_POINT_GIT = String.format("%s/git", V9_ENDPOINT_PREFIX);
	private static final String V10_END_POINT_GIT = "/git";
	/**
	 * Returned as it is, without the "/executions" prefix.
	 */
	private static final String V9_END_POINT_INSTANCE = "/api/rest/public/instance";
	private static final String V10_END_POINT_INSTANCE = "/instance";
	/**
	 * Has no v9 counterpart; asking for AUTH with any other version throws.
	 */
	private static final String V10_END_POINT_AUTH = "/auth/info";

	//JSON mapper
	private final static ObjectMapper objectMapper = new ObjectMapper();

	static {
		// Extra JSON properties are skipped instead of failing, so a class such as
		// AiHubErrorResponse can read just code and message from a larger error body.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Makes fields of any visibility bindable and turns off get-style getters, setters and
		// creators, so private fields without setters, as in AiHubErrorResponse, are still filled
		// from JSON.
		objectMapper.setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY)
				.withGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
	}

	/**
	 * Throwing blocks instantiation even through reflection.
	 */
	private RestUtility() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Gets the response object mapper
	 *
	 * @return mapper
	 */
	public static ObjectMapper getMapper() {
		// Returns the one shared instance, so changing its configuration affects every caller;
		// ProjectInformation uses it to write permissions and secret as JSON text.
		return objectMapper;
	}

	/**
	 * Gets the http endpoint path for the provided request type and server version.
	 *
	 * @param requestPath {@link RequestPath}
	 * @param version  the AI Hub version identifier
	 * @return the endpoint path
	 * @throws AdminToolsException if the request path is not supported for the version
	 */
	public static String getEndpointPath(RequestPath requestPath, String version) throws AdminToolsException {
		AssertUtility.notNull(requestPath, "'requestPath' cannot be null");
		AssertUtility.hasText(version, "'version' cannot be blank");

		StringBuilder sb = new StringBuilder();
		// Only the exact string "above_10.0" selects the v10 layout; any other text, such as
		// "9.5", falls back to v9. Example: METRICS gives "/api/v1/metrics" for "above_10.0" and
		// "/executions/metrics/resources/server" otherwise.
		if ("above_10.0".equals(version)) {
			sb.append(V10_ENDPOINT_PREFIX);
		} else {
			sb.append(V9_ENDPOINT_PREFIX);
		}

		switch (requestPath) {
			case METRICS:
				if ("above_10.0".equals(version)) {
					sb.append(V10_ENDPOINT_METRICS);
				} else {
					sb.append(V9_ENDPOINT_METRICS);
				}
				break;
			case SCHEDULES:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_SCHEDULES);
				} else {
					sb.append(V9_END_POINT_SCHEDULES);
				}
				break;
			case JOBS:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_JOBS);
				} else {
					sb.append(V9_END_POINT_JOBS);
				}
				break;
			case LOGS_JOBS:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_JOBS_LOGS);
				} else {
					sb.append(V9_END_POINT_JOBS_LOGS);
				}
				break;
			case JOBS_STOP:
			// Stop and kill share one path, so the URL alone does not tell the two apart.
			case JOBS_KILL:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_JOBS_STOP);
				} else {
					sb.append(V9_END_POINT_JOBS_STOP);
				}
				break;
			case REPOSITORIES:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_REPOSITORIES);
				} else {
					sb.append(V9_END_POINT_REPOSITORIES);
				}
				break;
			case GIT:
				// Returns early, so no prefix is added: "/git" for v10 and "/executions/git" for
				// v9.
				if ("above_10.0".equals(version)) {
					return V10_END_POINT_GIT;
				} else {
					return V9_END_POINT_GIT;
				}
			case INSTANCE:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_INSTANCE);
				} else {
					// Returns early, skipping the "/executions" prefix already in the builder.
					return V9_END_POINT_INSTANCE;
				}
				break;
			case AUTH:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_AUTH);
				} else {
					throw new AdminToolsException("Auth endpoint is not supported in v9");
				}
				break;
			// Every current constant has a case, so this branch is reached only by a constant
			// added without one.
			default:
				throw new AdminToolsException("Invalid request type or no matching sub path");
		}
		return sb.toString();
	}


	/**
	 * A null or blank reason yields the base message with no colon suffix.
	 */
	public static String formatResponseException(String reason) {
		if (StringUtils.isBlank(reason)) {
			return "Cannot parse response from AI Hub";
		}
		return String.format("Cannot parse response from AI Hub: %s", reason);
	}

	/**
	 * Joins entries with "&" in the map's iteration order, encoding each key's and value's
	 * toString, so {"a b"=1} gives "a+b=1" and an empty map gives ""; a null key or value throws
	 * NullPointerException.
	 */
	public static String convertToQueryParameters(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey().toString()), urlEncodeUTF8(entry.getValue().toString())));
		}
		return sb.toString();
	}

	private static String urlEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this wrap into an unchecked exception is
			// not expected to run.
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Extracts an error message from the response.
	 * Returns the response status message if present, otherwise the message parsed from the
	 * response body, or an empty string if the body cannot be read or parsed.
	 *
	 * @param response the http response
	 * @return the error message
	 * @throws AdminToolsException if the response is null
	 */
	public static String parseErrorFromResponse(Response response) throws AdminToolsException {
		AssertUtility.notNull(response, "'response' cannot be null");

		// A non-blank status message wins and the body is left unread.
		String message = response.message();
		if (StringUtils.isBlank(message)) {
			ResponseBody body = response.body();
			try {
				// The body can be read only once; a null body becomes "", which Jackson cannot
				// map, so it ends in the empty-string return below.
				String bodyString = body == null ? "" : body.string();
				AiHubErrorResponse errorResponse = objectMapper.readValue(bodyString, AiHubErrorResponse.class);
				// May be null when the JSON body has no message property.
				return errorResponse.getMessage();
			} catch (IOException e) {
				return "";
			}
		}
		return message;
	}

}
