package com.solrevex.extension.insightshub.generated.api;

import com.google.gson.Gson;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.JSON;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What the API clients of the platform's services share: a base path (the service's path, which the caller puts
 * behind the gateway address), default headers, basic credentials, and requests sent through OkHttp with JSON read
 * and written by Gson. A failed request ends in the service package's own exception type {@code E}.
 */
public abstract class BaseApiClient<E extends Exception> {

	private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

	private final OkHttpClient httpClient;
	private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
	private final Gson gson = JSON.createGson()
			.registerTypeAdapter(OffsetDateTime.class, new JSON.OffsetDateTimeTypeAdapter())
			.registerTypeAdapter(java.time.LocalDate.class, new JSON.LocalDateTypeAdapter())
			.registerTypeAdapter(java.util.Date.class, new JSON.DateTypeAdapter())
			.create();
	private String basePath;
	private String username;
	private String password;

	protected BaseApiClient(OkHttpClient httpClient, String basePath) {
		this.httpClient = httpClient;
		this.basePath = basePath;
	}

	protected abstract E newApiException(String message, int code, Map<String, List<String>> headers, String body);

	protected abstract E newApiException(Throwable cause);

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void addDefaultHeader(String name, String value) {
		defaultHeaders.put(name, value);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Keys and values in turn, as the query of a request (null values are left out). */
	public static Map<String, Object> query(Object... keysAndValues) {
		Map<String, Object> query = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				query.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return query;
	}

	/** A path segment, encoded. */
	public static String escape(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The call of a request to the base path followed by the path: the query's values (date times in ISO form), the
	 * headers, and a JSON body or a form (or none).
	 */
	public Call buildCall(String method, String path, Map<String, Object> query, Map<String, String> headers, Object body,
			Map<String, String> form) {
		HttpUrl.Builder url = HttpUrl.get(basePath + path).newBuilder();
		query.forEach((key, value) -> url.addQueryParameter(key, value instanceof OffsetDateTime
				? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) value) : String.valueOf(value)));
		RequestBody requestBody = null;
		if (form != null) {
			FormBody.Builder formBody = new FormBody.Builder();
			form.forEach((key, value) -> {
				if (value != null) {
					formBody.add(key, value);
				}
			});
			requestBody = formBody.build();
		} else if (body != null) {
			requestBody = RequestBody.create(gson.toJson(body), JSON_TYPE);
		} else if ("POST".equals(method) || "PUT".equals(method)) {
			requestBody = RequestBody.create(new byte[0]);
		}
		Request.Builder request = new Request.Builder().url(url.build()).method(method, requestBody)
				.header("Accept", "application/json");
		defaultHeaders.forEach(request::header);
		if (headers != null) {
			headers.forEach((key, value) -> {
				if (value != null) {
					request.header(key, value);
				}
			});
		}
		if (username != null) {
			request.header("Authorization", Credentials.basic(username, password == null ? "" : password));
		}
		return httpClient.newCall(request.build());
	}

	/** Sends the request and reads the answer as the type (null for an empty answer); a status beyond 2xx is an error. */
	public <T> T invoke(String method, String path, Map<String, Object> query, Map<String, String> headers, Object body,
			Map<String, String> form, Type returnType) throws E {
		try (Response response = buildCall(method, path, query, headers, body, form).execute()) {
			ResponseBody responseBody = response.body();
			String text = responseBody == null ? null : responseBody.string();
			if (!response.isSuccessful()) {
				throw newApiException(response.message(), response.code(), response.headers().toMultimap(), text);
			}
			return text == null || text.isBlank() || returnType == null ? null : gson.fromJson(text, returnType);
		} catch (IOException e) {
			throw newApiException(e);
		}
	}
}
