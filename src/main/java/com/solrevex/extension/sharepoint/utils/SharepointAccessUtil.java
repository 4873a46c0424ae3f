package com.solrevex.extension.sharepoint.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Plain HTTP requests to the sign-in endpoints.
 */
public final class SharepointAccessUtil {

	private SharepointAccessUtil() {
	}

	/**
	 * Sends the form (URL-encoded, may be null) with the headers (may be null) and returns the answer's body. An
	 * answer of 400 or above is an IOException with the status and the body.
	 */
	public static String httpRequest(URL url, String method, Map<String, String> headers, Map<String, String> form)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			if (headers != null) {
				headers.forEach(connection::setRequestProperty);
			}
			if (form != null) {
				byte[] body = form.entrySet().stream()
						.map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
						.collect(Collectors.joining("&")).getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url + ": " + answer);
			}
			return answer;
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
