/*
 * Serves an in-memory cloud API over HTTP on a loopback port that the OS picks, so client code can
 * be tested against it. The constructor binds and starts the server, url() gives its base address
 * and stop() shuts it down. Every request goes through handle: login checks Basic credentials, all
 * other paths need the bearer token, and then the path chooses user info, maintenance, job or
 * repository handling. Jobs and entries live in package-visible fields that tests can read and
 * change, and each request line is appended to requests so tests can check what was called.
 */
package com.solrevex.extension.cloudexecution;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback cloud server for the tests: account "user"/"pw" (token "t1"), one repository "r1" held in memory
 * (path to entry), jobs created, started, listed, logged and stopped, one maintenance interval.
 */
final class CloudServer {

	/** A stored entry: its type, bytes, object class and MIME type. */
	record Stored(String type, byte[] bytes, String className, String mimeType) {}

	/**
	 * One shared mapper parses request bodies and writes every JSON reply.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The TreeMap keeps keys sorted, so folder listings come out in path order; it starts with
	 * only the root folder "/".
	 */
	final Map<String, Stored> entries = new TreeMap<>(Map.of("/", new Stored("folder", null, null, null)));
	/**
	 * Copy-on-write lists let a test iterate over jobs or requests while the handler appends,
	 * without a ConcurrentModificationException.
	 */
	final List<Map<String, Object>> jobs = new CopyOnWriteArrayList<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, so a value a test sets is seen by the server thread when it builds the next
	 * property map.
	 */
	volatile String timestamp = "2026-12-17 08:00:00 +0000";
	private final HttpServer server;

	CloudServer() throws IOException {
		// Port 0 lets the OS choose a free port, and backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url() {
		// The port is read back from the bound address, because it is only known after binding.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * Splits the raw query at '&' and each pair at its first '=', decoding only the value as
	 * UTF-8: "path=%2Fa%2Fb&to=%2Fc" gives path "/a/b" and to "/c". A null query yields an empty
	 * map, and a repeated key keeps its last value.
	 */
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private Map<String, Object> property(String path, Stored stored) {
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("type", stored.type());
		// The name is the text after the last '/': "/a/b" gives "b", and "/" gives an empty name.
		p.put("name", path.substring(path.lastIndexOf('/') + 1));
		p.put("author", "User");
		p.put("timestamp", timestamp);
		// Folders hold null bytes, so they report size 0.
		p.put("size", stored.bytes() == null ? 0 : stored.bytes().length);
		p.put("mimeType", stored.mimeType());
		p.put("className", stored.className());
		return p;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		// The body is read up front so the POST and PUT branches below can all use it.
		byte[] body = exchange.getRequestBody().readAllBytes();
		requests.add(method + " " + exchange.getRequestURI());
		Object reply;
		int code = 200;
		// String.valueOf turns a missing header into "null", so the comparisons below simply fail
		// instead of throwing.
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/rmc/rest/login")) {
			// Only Basic credentials for "user:pw" are accepted; success returns token t1 as JSON,
			// anything else 401.
			boolean ok = auth.equals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8)));
			send(exchange, ok ? 200 : 401, ok ? Map.of("token", "t1") : "refused");
			return;
		}
		// Every path other than login needs exactly this bearer header.
		if (!auth.equals("Bearer t1")) {
			send(exchange, 401, "no session");
			return;
		}
		Map<String, String> q = query(exchange);
		String p = q.get("path");
		if (path.equals("/rmc/rest/userinfo")) {
			reply = Map.of("displayName", "User", "quota", 1L << 30, "quotaPercentage", 10, "currentCredits", 500,
					"repositories", List.of(Map.of("id", "r1", "size", 1024)),
					"suggestedHardware", List.of(Map.of("name", "small", "creditsPerMinute", 2, "hardwareDescription", "2 cores")),
					"subscribedHardware", List.of("small"), "operatorWhitelist", List.of("core:retrieve"));
		} else if (path.equals("/rmc/rest/maintenance/active")) {
			// The maintenance window starts one hour after the request (3,600,000 ms) and ends two
			// hours after it (7,200,000 ms).
			reply = List.of(Map.of("startTime", System.currentTimeMillis() + 3_600_000L, "endTime",
					System.currentTimeMillis() + 7_200_000L, "description", "upgrade"));
		} else if (path.equals("/rmc/rest/executes") && method.equals("POST")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> job = new LinkedHashMap<>(JSON.readValue(body, Map.class));
			// Ids count up from the list size: the first job becomes "e1", the second "e2".
			job.put("id", "e" + (jobs.size() + 1));
			job.put("state", "PENDING");
			jobs.add(job);
			reply = Map.of("id", job.get("id"));
		} else if (path.equals("/rmc/rest/executes")) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> job : jobs) {
				list.add(Map.of("id", job.get("id"), "processLocation", job.get("processLocation"), "state", job.get("state"),
						"executionTimeLimit", job.get("executionTimeLimit")));
			}
			reply = list;
		} else if (path.startsWith("/rmc/rest/executes/")) {
			// "/rmc/rest/executes/e1/start" gives parts ["e1", "start"]; an id matching no job
			// answers 404.
			String[] parts = path.substring("/rmc/rest/executes/".length()).split("/");
			Map<String, Object> job = jobs.stream().filter(j -> j.get("id").equals(parts[0])).findFirst().orElse(null);
			if (job == null) {
				send(exchange, 404, "no job");
				return;
			}
			// start and stop change the job's state and reply "ok"; any other second segment
			// returns plain text naming the job.
			switch (parts[1]) {
				case "start" -> job.put("state", "RUNNING");
				case "stop" -> job.put("state", "STOPPED");
				default -> {
					sendBytes(exchange, 200, ("started " + job.get("id") + "\nfinished").getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			reply = "ok";
		} else {
			// Repository calls are told apart by the method plus the last path segment, with the
			// entry's path taken from the "path" query value.
			String resource = path.substring(path.lastIndexOf('/') + 1);
			Stored stored = entries.get(p);
			switch (method + " " + resource) {
				case "GET folder" -> {
					List<Map<String, Object>> children = new ArrayList<>();
					// A key is a direct child if it extends the prefix and has no further '/': for
					// p "/a", "/a/b" is listed and "/a/b/c" is not.
					String prefix = p.equals("/") ? "/" : p + "/";
					entries.forEach((k, v) -> {
						if (k.startsWith(prefix) && k.length() > prefix.length() && k.indexOf('/', prefix.length()) < 0) {
							children.add(property(k, v));
						}
					});
					reply = Map.of("children", children);
				}
				// A missing entry gives null, which the check below answers with 404.
				case "GET property" -> reply = stored == null ? null : property(p, stored);
				case "POST folder" -> {
					entries.put(p, new Stored("folder", null, null, null));
					reply = "ok";
				}
				case "POST move" -> {
					String to = q.get("to");
					// Keys are copied first so the map is not changed while streamed; each key
					// keeps its suffix, so moving "/a" to "/z" turns "/a/b" into "/z/b".
					new ArrayList<>(entries.keySet()).stream().filter(k -> k.equals(p) || k.startsWith(p + "/"))
							.forEach(k -> entries.put(to + k.substring(p.length()), entries.remove(k)));
					reply = "ok";
				}
				case "DELETE resource" -> {
					// Removes the entry and all its descendants; "/ab" survives deleting "/a"
					// because the prefix ends in '/'.
					entries.keySet().removeIf(k -> k.equals(p) || k.startsWith(p + "/"));
					reply = "ok";
				}
				case "PUT process" -> {
					entries.put(p, new Stored("process", body, null, null));
					reply = property(p, entries.get(p));
				}
				case "PUT data", "PUT blob" -> {
					// The type is the last segment, "data" or "blob"; the class name carries over
					// from an existing entry and the MIME type comes from Content-Type.
					entries.put(p, new Stored(resource, body, stored == null ? null : stored.className(),
							exchange.getRequestHeaders().getFirst("Content-Type")));
					reply = property(p, entries.get(p));
				}
				case "PUT metadata" -> {
					// Keeps the stored bytes, sets the class name from the JSON body and clears
					// the MIME type.
					entries.put(p, new Stored("data", stored.bytes(), (String) JSON.readValue(body, Map.class).get("className"), null));
					reply = property(p, entries.get(p));
				}
				case "GET process", "GET data", "GET blob" -> {
					// Raw stored bytes are returned, or an empty 404 when the entry is missing.
					sendBytes(exchange, stored == null ? 404 : 200, stored == null ? new byte[0] : stored.bytes());
					return;
				}
				default -> {
					send(exchange, 404, "unknown");
					return;
				}
			}
			if (reply == null) {
				send(exchange, 404, "none");
				return;
			}
		}
		send(exchange, code, reply);
	}

	private static void send(HttpExchange exchange, int code, Object reply) throws IOException {
		sendBytes(exchange, code, JSON.writeValueAsBytes(reply));
	}

	private static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
		// A length of -1 tells HttpServer no body follows; otherwise the exact byte count is sent.
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
