package com.solrevex.extension.admin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback AI Hub (v10 paths under /api/v1 with bearer tokens of its identity provider at /idp/token, or v9 paths
 * under /executions with basic credentials admin:secret) and an RTSA under /rtsa/ (basic credentials). Replies are set per method and path
 * ({@link #reply}); requests are recorded.
 */
class AdminServer {

	static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

	/** A request: method, path with query, body. */
	record Call(String method, String path, byte[] body, String authorization) {
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final HttpServer server;
	private final boolean v10;
	final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	final List<Call> calls = new CopyOnWriteArrayList<>();

	AdminServer(boolean v10) throws IOException {
		this.v10 = v10;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sets the status and JSON body of "METHOD /path?query". */
	void reply(String request, int status, String body) {
		replies.put(request, new Object[]{status, body});
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		calls.add(new Call(exchange.getRequestMethod(), path, body, auth));
		String form = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/api/v1/instance") && v10 || path.equals("/api/rest/public/instance") && !v10) {
			send(exchange, 200, "{\"productID\":\"aihub\",\"serverVersion\":\"" + (v10 ? "10.3.0" : "9.10.2") + "\"}");
		} else if (path.equals("/api/v1/auth/info") && v10) {
			send(exchange, 200, "{\"studio\":{\"tokenUrl\":\"" + url("/idp/token") + "\",\"clientId\":\"studio\"},\"frontend\":{}}");
		} else if (path.equals("/idp/token")) {
			if (form.contains("grant_type=password") && form.contains("username=admin") && form.contains("password=secret")
					&& form.contains("client_id=studio")) {
				send(exchange, 200, "{\"refresh_token\":\"offline-1\"}");
			} else if (form.contains("grant_type=refresh_token") && form.contains("refresh_token=offline-1")) {
				send(exchange, 200, "{\"access_token\":\"jwt-1\"}");
			} else {
				send(exchange, 401, "{\"error\":\"invalid_grant\"}");
			}
		} else if (!(path.startsWith("/rtsa/") || !v10 ? BASIC : "Bearer jwt-1").equals(auth)) {
			send(exchange, 401, "");
		} else {
			Object[] reply = replies.get(exchange.getRequestMethod() + " " + path);
			if (reply == null) {
				send(exchange, 404, "{\"message\":\"no " + path + "\"}");
			} else {
				send(exchange, (Integer) reply[0], (String) reply[1]);
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
