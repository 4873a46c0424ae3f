// Stand-in for com.splunk, which no registry serves: HTTPS requests to a Splunk server's management REST API (host and port as given).
package com.splunk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpService {

	private static final Pattern MESSAGE = Pattern.compile("<msg[^>]*>([^<]*)</msg>");

	private static volatile SSLSecurityProtocol sslSecurityProtocol;

	protected String host;

	protected int port;

	/** The session key a login gave, sent with every later request. */
	protected String token;

	/** Restricts the protocol of every later HTTPS connection; without it the JDK's default TLS versions are used. */
	public static void setSslSecurityProtocol(SSLSecurityProtocol protocol) {
		sslSecurityProtocol = protocol;
	}

	/**
	 * Sends the form to the path and returns the response body. An error status throws an {@link HttpException}
	 * with the server's message; a failed connection throws a RuntimeException whose cause is the IOException.
	 */
	InputStream send(String method, String path, Map<String, ?> form) {
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, path).openConnection();
			SSLContext context = SSLContext.getInstance(sslSecurityProtocol == null ? "TLS" : sslSecurityProtocol.getProtocol());
			context.init(null, null, null);
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setRequestMethod(method);
			if (token != null) {
				connection.setRequestProperty("Authorization", "Splunk " + token);
			}
			if (form != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, ?> entry : form.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				String detail = null;
				InputStream error = connection.getErrorStream();
				if (error != null) {
					try (error) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						error.transferTo(bytes);
						Matcher matcher = MESSAGE.matcher(bytes.toString(StandardCharsets.UTF_8));
						detail = matcher.find() ? matcher.group(1).trim() : null;
					}
				}
				throw new HttpException(status, detail);
			}
			return connection.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage(), new IOException(e));
		}
	}
}
