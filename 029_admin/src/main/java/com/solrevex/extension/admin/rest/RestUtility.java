package com.solrevex.extension.admin.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for the REST calls
 */
public final class RestUtility {
	/** base sub path for REST version 9 calls */
	private static final String V9_ENDPOINT_PREFIX = "/executions";

	/** base sub path for REST version 10 calls */
	private static final String V10_ENDPOINT_PREFIX = "/api/v1";

	/** sub path for metrics for version <10 */
	private static final String V9_ENDPOINT_METRICS = "/metrics/resources/server";

	/** sub path for metrics for version 10 */
	private static final String V10_ENDPOINT_METRICS = "/metrics";

	/** sub path for  schedules endpoint, version <10 */
	private static final String V9_END_POINT_SCHEDULES = "/schedules";

	/** sub path for schedules endpoint, version 10 */
	private static final String V10_END_POINT_SCHEDULES = "/schedules";

	/** sub path for  jobs endpoint, version <10 */
	private static final String V9_END_POINT_JOBS = "/jobs";

	/** sub path for jobs endpoint, version 10 */
	private static final String V10_END_POINT_JOBS = "/jobs";

	/** sub path for  jobs stop endpoint, version <10 */
	private static final String V9_END_POINT_JOBS_STOP = "/jobs/stop";

	/** sub path for jobs stop endpoint, version 10 */
	private static final String V10_END_POINT_JOBS_STOP = "/jobs/stop";

	/** sub path for  logs jobs endpoint, version <10 */
	private static final String V9_END_POINT_JOBS_LOGS = "/logs/jobs";

	/** sub path for logs jobs endpoint, version 10 */
	private static final String V10_END_POINT_JOBS_LOGS = "/logs/jobs";

	/** sub path for  repositories endpoint, version <10 */
	private static final String V9_END_POINT_REPOSITORIES = "/repositories";

	/** sub path for repositories endpoint, version 10 */
	private static final String V10_END_POINT_REPOSITORIES = "/repositories";

	/** sub path for  git endpoint, version <10 */
	private static final String V9_END_POINT_GIT = String.format("%s/git", V9_ENDPOINT_PREFIX);

	/** sub path for git endpoint, version 10 */
	private static final String V10_END_POINT_GIT = "/git";

	/** sub path for  instance endpoint, version <10 */
	private static final String V9_END_POINT_INSTANCE = "/api/rest/public/instance";

	/** sub path for instance endpoint, version 10 */
	private static final String V10_END_POINT_INSTANCE = "/instance";

	/** sub path for auth endpoint, version >= 10 */
	private static final String V10_END_POINT_AUTH = "/auth/info";

	/**
	 * Shared mapper for all REST responses. It is configured once in the static block below, so
	 * changing that block changes how every response class is bound.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	static {
		// Extra fields in a server response are ignored instead of failing deserialization, so
		// response classes only need the fields they read.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// JSON binds directly to fields of any visibility. Getters, setters and annotated creators
		// are ignored, so a field's name is its JSON key, and private or package-private fields
		// without setters are still filled.
		objectMapper.setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY)
				.withGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
	}

	/**
	 * Returns the shared instance, not a copy; reconfiguring it affects every caller.
	 */
	public static ObjectMapper getMapper() {
		return objectMapper;
	}

	/**
	 * Return the required path depending on the version for the given request type
	 * @param requestPath
	 * 		the type of request
	 * @param version
	 * 		the version for the request type
	 * @return the corresponding path
	 * @throws AdminToolsException
	 */
	public static String getEndpointPath(RequestPath requestPath, String version) throws AdminToolsException {
		AssertUtility.notNull(requestPath, "'requestPath' cannot be null");
		AssertUtility.hasText(version, "'version' cannot be blank");

		StringBuilder sb = new StringBuilder();
		// Only the exact string "above_10.0" selects the v10 paths. Any other non-blank value,
		// such as "9.10", falls back to v9. Example: METRICS gives "/api/v1/metrics" or
		// "/executions/metrics/resources/server".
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
			// Kill and stop use the same path.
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
				// GIT returns without the prefix added above: v10 is just "/git", and the v9
				// constant already holds "/executions/git".
				if ("above_10.0".equals(version)) {
					return V10_END_POINT_GIT;
				} else {
					return V9_END_POINT_GIT;
				}
			case INSTANCE:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_INSTANCE);
				} else {
					// The v9 instance path is absolute and not under "/executions", so the prefix
					// is discarded.
					return V9_END_POINT_INSTANCE;
				}
				break;
			case AUTH:
				if ("above_10.0".equals(version)) {
					sb.append(V10_END_POINT_AUTH);
				} else {
					// AUTH exists only for v10; every other version string ends here.
					throw new AdminToolsException("Auth endpoint is not supported in v9");
				}
				break;
			default:
				// Reached by any RequestPath constant not listed above.
				throw new AdminToolsException("Invalid request type or no matching sub path");
		}
		return sb.toString();
	}

	/**
	 * Returns a formatted exception message with parsing issues
	 * @param reason provide details of the parsing issue
	 * @return formatted exception message if there is parsing issue
	 */
	public static String formatResponseException(String reason) {
		if (StringUtils.isBlank(reason)) {
			return "Cannot parse response from AI Hub";
		}
		return String.format("Cannot parse response from AI Hub: %s", reason);
	}

	/**
	 * Returns url encoded query parameters
	 * @param params query {@link Map} with key->value representing the param name -> param value
	 * @return query string
	 */
	public static String convertToQueryParameters(Map<?, ?> params) {
		// Pairs follow the map's iteration order, and no leading "?" is added. An empty map gives
		// "". Example: {"a b" -> "x&y"} gives "a+b=x%26y". A null key or value throws on
		// toString().
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(String.format("%s=%s",
					urlEncodeUTF8(entry.getKey().toString()),
					urlEncodeUTF8(entry.getValue().toString())));
		}
		return sb.toString();
	}
	private static String urlEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to run.
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Blocks instantiation, including through reflection.
	 */
	private RestUtility() {
		throw new IllegalStateException("Utility class");
	}
}
