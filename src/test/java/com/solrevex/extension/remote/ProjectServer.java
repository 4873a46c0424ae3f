package com.solrevex.extension.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrevex.extension.LoopbackGitServer;

/**
 * A loopback project server: api/v1 answers set per "METHOD /path?query" ({@link #reply}; the instance and auth-info
 * answers of a version 10 server are given), requests recorded; /git/&lt;name&gt;.git served by JGit's servlet from the
 * bare repositories of a folder.
 */
class ProjectServer {

	/** The instance answer of a version 10 server. */
	static final String INSTANCE = "{\"serverVersion\":\"10.3.0\",\"coreVersion\":\"10.3.0\",\"productEdition\":\"enterprise\","
			+ "\"fullyInitialized\":true,\"userOrigin\":\"KC\"}";

	/** A request: method, path with query, body. */
	record Call(String method, String path, String body) {}

	private final LoopbackGitServer server;
	final Map<String, Object[]> replies = new ConcurrentHashMap<>();
	final List<Call> calls = new CopyOnWriteArrayList<>();

	ProjectServer(File bareRepositories) throws Exception {
		server = new LoopbackGitServer(bareRepositories, "/git/*", request -> true, this::handle);
		reply("GET /api/v1/instance", 200, INSTANCE);
		reply("GET /api/v1/auth/info", 200, "{\"studio\":{\"authUrl\":\"" + url("/auth") + "\",\"realm\":\"AIHub\",\"clientId\":\"aihub-studio\"}}");
		reply("GET /auth", 200, "");
	}

	String url(String path) {
		return server.url(path);
	}

	/** Sets the status and JSON body of "METHOD /path?query". */
	void reply(String request, int status, String body) {
		replies.put(request, new Object[] {status, body});
	}

	void stop() throws Exception {
		server.stop();
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		calls.add(new Call(request.getMethod(), path, new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
		Object[] reply = replies.getOrDefault(request.getMethod() + " " + path, new Object[] {404, "{\"message\":\"no " + path + "\"}"});
		response.setStatus((Integer) reply[0]);
		response.setContentType("application/json");
		response.getOutputStream().write(((String) reply[1]).getBytes(StandardCharsets.UTF_8));
	}
}
