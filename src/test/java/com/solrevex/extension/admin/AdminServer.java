package com.solrevex.extension.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrevex.extension.LoopbackGitServer;

/**
 * A loopback AI Hub (v10 paths under /api/v1 with bearer tokens of its identity provider at /idp/token, or v9 paths
 * under /executions with basic credentials admin:secret) and an RTSA under /rtsa/ (basic credentials). Replies are set
 * per method and path ({@link #reply}); requests are recorded. Git over HTTP (JGit's servlet) serves the bare
 * repositories of a folder under /git/ (v10) or /executions/git/ (v9), with the same authentication.
 */
class AdminServer {

	static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

	/** A request: method, path with query, body. */
	record Call(String method, String path, byte[] body, String authorization) {
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final LoopbackGitServer server;
	private final boolean v10;
	final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	final List<Call> calls = new CopyOnWriteArrayList<>();

	AdminServer(boolean v10, File gitRepositories) throws Exception {
		this.v10 = v10;
		server = new LoopbackGitServer(gitRepositories, v10 ? "/git/*" : "/executions/git/*",
				request -> auth().equals(request.getHeader("Authorization")), this::handle);
	}

	private String auth() {
		return v10 ? "Bearer jwt-1" : BASIC;
	}

	String url(String path) {
		return server.url(path);
	}

	/** Sets the status and JSON body (or the bytes) of "METHOD /path?query". */
	void reply(String request, int status, Object body) {
		replies.put(request, new Object[]{status, body});
	}

	void stop() throws Exception {
		server.stop();
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		byte[] body = request.getInputStream().readAllBytes();
		String auth = request.getHeader("Authorization");
		calls.add(new Call(request.getMethod(), path, body, auth));
		String form = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/api/v1/instance") && v10 || path.equals("/api/rest/public/instance") && !v10) {
			send(response, 200, "{\"productID\":\"aihub\",\"serverVersion\":\"" + (v10 ? "10.3.0" : "9.10.2") + "\"}");
		} else if (path.equals("/api/v1/auth/info") && v10) {
			send(response, 200, "{\"studio\":{\"tokenUrl\":\"" + url("/idp/token") + "\",\"clientId\":\"studio\"},\"frontend\":{}}");
		} else if (path.equals("/idp/token")) {
			if (form.contains("grant_type=password") && form.contains("username=admin") && form.contains("password=secret")
					&& form.contains("client_id=studio")) {
				send(response, 200, "{\"refresh_token\":\"offline-1\"}");
			} else if (form.contains("grant_type=refresh_token") && form.contains("refresh_token=offline-1")) {
				send(response, 200, "{\"access_token\":\"jwt-1\"}");
			} else {
				send(response, 401, "{\"error\":\"invalid_grant\"}");
			}
		} else if (!(path.startsWith("/rtsa/") ? BASIC : auth()).equals(auth)) {
			send(response, 401, "");
		} else {
			Object[] reply = replies.get(request.getMethod() + " " + path);
			if (reply == null) {
				send(response, 404, "{\"message\":\"no " + path + "\"}");
			} else {
				send(response, (Integer) reply[0], reply[1]);
			}
		}
	}

	private static void send(HttpServletResponse response, int status, Object body) throws IOException {
		response.setStatus(status);
		byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0) {
			response.setContentType(body instanceof byte[] ? "application/zip" : "application/json");
			response.getOutputStream().write(bytes);
		}
	}
}
