// Stand-in for com.splunk, which no registry serves: a Splunk server's management REST API: login, one-shot searches and configuration files.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Service extends HttpService {

	private static final Pattern SESSION_KEY = Pattern.compile("<sessionKey>([^<]*)</sessionKey>");

	private final String username;

	private final String password;

	private Service(ServiceArgs args) {
		this.host = args.host;
		this.port = args.port;
		this.username = args.username;
		this.password = args.password;
	}

	/** A service on the args' host and port, logged in as their user when one is named. */
	public static Service connect(ServiceArgs args) {
		Service service = new Service(args);
		if (service.username != null) {
			service.login();
		}
		return service;
	}

	private void login() {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("username", username);
		form.put("password", password);
		try (InputStream in = send("POST", "/services/auth/login", form)) {
			Matcher matcher = SESSION_KEY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (!matcher.find()) {
				throw new HttpException(401, "No session key in the login response");
			}
			token = matcher.group(1);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** Forgets the session key; later requests are sent without one. */
	public void logout() {
		token = null;
	}

	/** Runs the search at once and returns its results as XML. */
	public InputStream oneshotSearch(String query, Map<String, Object> args) {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("search", query);
		form.put("exec_mode", "oneshot");
		form.put("output_mode", "xml");
		form.putAll(args);
		return send("POST", "/services/search/jobs", form);
	}

	/** The server's configuration files. */
	public ConfCollection getConfs() {
		return new ConfCollection(this);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
