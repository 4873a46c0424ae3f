/*
 * Stands in, on loopback, for the SaaS backends used by the migration tests. One handler routes
 * each request by path prefix to the project, data or connection catalog, or answers the realm's
 * OpenID configuration. Handlers record what clients send in shared concurrent collections, which
 * tests read afterwards. Tests steer the responses through token, taken and connectionError.
 * Requests are handled on the HttpServer's threads rather than the test thread, which is why the
 * collections are concurrent and the switches volatile. Create the server, use url() as the base
 * address, and call stop() when done.
 */
package com.solrevex.extension.saas_migration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The SaaS backends on loopback: the project catalog (/pcbe), the data catalog (/dcbe, with the presigned part uploads
 * at /parts), the connection catalog (/ccbe) and the realm's OpenID configuration (/kc). Every call but the realm's
 * and the part uploads must carry the bearer token.
 */
final class CatalogServer {

	/**
	 * The bearer token accepted by default; tests can replace it through the token field.
	 */
	static final String TOKEN = "test-token";
	static final String REALM = "SolreVexSAAS";
	private static final ObjectMapper JSON = new ObjectMapper();

	/** A stored connection: its id, project, file content. */
	record Connection(String id, String projectId, String content) {}

	/**
	 * Returned whole by GET /pcbe/api/project; the POST handler appends to it.
	 */
	final List<Map<String, Object>> projects = new CopyOnWriteArrayList<>();
	/** zip bytes per git repository id */
	final Map<String, byte[]> zips = new ConcurrentHashMap<>();
	/** file name and bytes per data catalog entry id, and the tag requests */
	final Map<String, String> dataNames = new ConcurrentHashMap<>();
	/**
	 * Maps each entry id to the project id taken from the last segment of the prepare path;
	 * getFileExistStatus reads it.
	 */
	final Map<String, String> dataProjects = new ConcurrentHashMap<>();
	/**
	 * Keyed by entry id, so a later part upload for the same entry replaces the bytes of an
	 * earlier one.
	 */
	final Map<String, byte[]> dataBytes = new ConcurrentHashMap<>();
	final List<Map<String, Object>> tagRequests = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the random id generated on upload.
	 */
	final Map<String, Connection> connections = new ConcurrentHashMap<>();
	/** connection names the catalog holds already (an upload of a connection so named is refused), with the id of the held one */
	final Map<String, String> taken = new ConcurrentHashMap<>();
	/** the bearer token the catalogs accept */
	volatile String token = TOKEN;
	/** the server answers every connection catalog call with this error (status and ErrorResponse) while set */
	volatile int connectionError;

	private final HttpServer server;

	CatalogServer() throws IOException {
		// Port 0 lets the system choose a free port; url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// Collapses runs of slashes so that doubled separators still match the routes. For
			// example, "/pcbe//api/project" becomes "/pcbe/api/project".
			String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
			String method = exchange.getRequestMethod();
			// The body is read before routing so that every handler receives it.
			byte[] body = exchange.getRequestBody().readAllBytes();
			// This route is answered without checking the token. All its endpoints are built from
			// this server's own url().
			if (path.equals("/kc/realms/" + REALM + "/.well-known/openid-configuration")) {
				String realm = url() + "/kc/realms/" + REALM;
				send(exchange, 200, Map.of("issuer", realm, "authorization_endpoint", realm + "/protocol/openid-connect/auth",
						"token_endpoint", realm + "/protocol/openid-connect/token", "end_session_endpoint", realm + "/protocol/openid-connect/logout"));
			} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) && !path.startsWith("/parts/")) {
				send(exchange, 401, Map.of("message", "not signed in"));
			} else if (path.startsWith("/pcbe/")) {
				// Strips "/pcbe" but keeps the leading slash. For example, "/pcbe/api/project"
				// becomes "/api/project". The "/ccbe" prefix is stripped the same way below.
				projectCatalog(exchange, method, path.substring(5), body);
			} else if (path.startsWith("/dcbe/") || path.startsWith("/parts/")) {
				// The full path is passed on because dataCatalog tells /dcbe and /parts apart
				// itself.
				dataCatalog(exchange, path, body);
			} else if (path.startsWith("/ccbe/")) {
				connectionCatalog(exchange, method, path.substring(5), body, exchange.getRequestHeaders().getFirst("Content-Type"));
			} else {
				send(exchange, 404, Map.of("message", "no such call: " + path));
			}
		}
	}

	/**
	 * Generates a random uid and derives the git repository id from it as "git-" plus the uid.
	 * Map.of returns an immutable map, so the POST handler copies the result before changing its
	 * description.
	 */
	Map<String, Object> addProject(String name, String permission) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> project = Map.of("uid", id, "displayName", name, "description", "made on loopback", "callerPermission",
				permission, "gitRepositoryId", "git-" + id);
		projects.add(project);
		return project;
	}

	@SuppressWarnings("unchecked")
	private void projectCatalog(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		if (path.equals("/api/project") && method.equals("POST")) {
			Map<String, Object> request = JSON.readValue(body, Map.class);
			// The copy replaces, at the last index, the entry addProject just appended, now
			// carrying the requested description.
			Map<String, Object> project = new java.util.HashMap<>(addProject((String) request.get("displayName"), "OWNER"));
			project.put("description", request.get("description"));
			projects.set(projects.size() - 1, project);
			send(exchange, 201, project);
		} else if (path.equals("/api/project")) {
			send(exchange, 200, Map.of("content", projects));
		} else if (path.startsWith("/repositories/") && path.endsWith("/contents/master") && method.equals("POST")) {
			// Splitting "/repositories/ID/contents/master" gives "", "repositories", ID and so on,
			// so index 2 is the repository id. The stored bytes are the first multipart part.
			zips.put(path.split("/")[2], filePart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
			send(exchange, 200, Map.of());
		} else if (path.startsWith("/repositories/") && path.endsWith("/contents/master")) {
			// Any other method lists the repository contents as empty.
			send(exchange, 200, List.of());
		} else {
			send(exchange, 404, Map.of("message", "no such project call: " + path));
		}
	}

	@SuppressWarnings("unchecked")
	private void dataCatalog(HttpExchange exchange, String path, byte[] body) throws IOException {
		// Registers a new entry and returns one upload URL per requested part, numbered from 1.
		// For example, with parts 2 the URLs end in /parts/E/1 and /parts/E/2, where E is the new
		// entry id.
		if (path.startsWith("/dcbe/api/data/upload/prepareMultipartUpload/project/")) {
			Map<String, Object> request = JSON.readValue(body, Map.class);
			String entryId = UUID.randomUUID().toString();
			dataNames.put(entryId, (String) request.get("fileName"));
			dataProjects.put(entryId, path.substring(path.lastIndexOf('/') + 1));
			List<Map<String, Object>> parts = new ArrayList<>();
			for (int i = 1; i <= (Integer) request.get("parts"); i++) {
				parts.add(Map.of("partNumber", i, "uploadUrl", url() + "/parts/" + entryId + "/" + i));
			}
			send(exchange, 200, Map.of("parts", parts, "entryId", entryId, "uploadId", "upload-" + entryId));
		} else if (path.startsWith("/parts/")) {
			dataBytes.put(path.split("/")[2], body);
			// The ETag is derived from the body length; a 5-byte part gets "etag-5" in quotes.
			exchange.getResponseHeaders().add("ETag", "\"etag-" + body.length + "\"");
			// A length of -1 tells HttpServer the response has no body.
			exchange.sendResponseHeaders(200, -1);
		} else if (path.equals("/dcbe/api/data/upload/successMultipartUpload")) {
			send(exchange, 200, Map.of());
		} else if (path.equals("/dcbe/api/data/tags")) {
			tagRequests.add(JSON.readValue(body, Map.class));
			send(exchange, 200, Map.of());
		} else if (path.equals("/dcbe/api/data/getFileExistStatus")) {
			Map<String, Object> request = JSON.readValue(body, Map.class);
			// Only the first name is checked. It exists if some prepared entry has that file name
			// and belongs to the project given as targetEntryId.
			String name = ((List<String>) request.get("fileNames")).get(0);
			send(exchange, 200, List.of(Map.of("fileName", name, "exists", dataNames.entrySet().stream()
					.anyMatch(e -> e.getValue().equals(name) && dataProjects.get(e.getKey()).equals(request.get("targetEntryId"))))));
		} else {
			send(exchange, 404, Map.of("message", "no such data call: " + path));
		}
	}

	private void connectionCatalog(HttpExchange exchange, String method, String path, byte[] body, String contentType) throws IOException {
		// While the error status is nonzero, every connection call returns that status with an
		// error body of code, key, message and i18nArgs.
		if (connectionError > 0) {
			send(exchange, connectionError, Map.of("code", String.valueOf(connectionError), "key", "catalog.failed", "message",
					"The catalog is down", "i18nArgs", List.of()));
			return;
		}
		String[] parts = path.split("/");
		// The last path segment is a project id for upload and listing calls, and a connection id
		// for the others.
		String last = parts[parts.length - 1];
		if (path.startsWith("/api/upload/project/v1/")) {
			String content = new String(filePart(body, contentType), StandardCharsets.UTF_8);
			// The name comes from the first line of the uploaded file that starts with "name=";
			// with no such line it is the empty string.
			String name = content.lines().filter(l -> l.startsWith("name=")).map(l -> l.substring(5)).findFirst().orElse("");
			// A taken name is refused with 409, passing the name and the held connection's id in
			// i18nArgs, and nothing is stored.
			if (taken.containsKey(name)) {
				send(exchange, 409, Map.of("code", "409", "key", "connection.exists", "message", "Connection " + name + " exists",
						"i18nArgs", List.of(name, taken.get(name))));
				return;
			}
			Connection stored = new Connection(UUID.randomUUID().toString(), last, content);
			connections.put(stored.id(), stored);
			send(exchange, 200, entry(stored));
		} else if (path.startsWith("/api/connection/v1/") && method.equals("POST")) {
			// Replaces the content but keeps the project of the stored connection.
			Connection updated = new Connection(last, connections.get(last).projectId(), new String(filePart(body, contentType), StandardCharsets.UTF_8));
			connections.put(last, updated);
			send(exchange, 200, entry(updated));
		} else if (path.startsWith("/api/connection/v1/") && method.equals("DELETE")) {
			send(exchange, 200, entry(connections.remove(last)));
		} else if (path.startsWith("/api/project/v1/")) {
			// Lists the entries whose project id matches the last path segment.
			send(exchange, 200, connections.values().stream().filter(c -> c.projectId().equals(last)).map(CatalogServer::entry).toList());
		} else if (path.startsWith("/api/details/v1/")) {
			Map<String, Object> details = new java.util.HashMap<>(entry(connections.get(last)));
			// The size is the content's length in characters.
			details.put("size", connections.get(last).content().length());
			send(exchange, 200, details);
		} else if (path.startsWith("/internal/api/connection/v1/")) {
			sendBytes(exchange, 200, connections.get(last).content().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/api/v1/vpn/connection/") && last.equals("download")) {
			// The segment before "download" is the connection id. For example,
			// ".../connection/abc/download" yields "# vpn of abc".
			sendBytes(exchange, 200, ("[Interface]\n# vpn of " + parts[parts.length - 2] + "\n").getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, Map.of("code", "404", "key", "not.found", "message", "No such connection call " + path));
		}
	}

	private static Map<String, Object> entry(Connection connection) {
		// The type comes from the first "type=" line with every backslash removed; "type=a\b"
		// gives "ab". With no such line it is the empty string.
		return Map.of("id", connection.id(), "projectId", connection.projectId(), "type",
				connection.content().lines().filter(l -> l.startsWith("type=")).map(l -> l.substring(5).replace("\\", "")).findFirst().orElse(""));
	}

	/** The content of the first part of a multipart body. */
	static byte[] filePart(byte[] body, String contentType) {
		// Takes the boundary value after "boundary=", up to any following ";", without quotes. For
		// example, boundary="XYZ" gives the delimiter "--XYZ". The part's content starts after the
		// first blank line following that delimiter and ends just before CRLF and the next
		// delimiter. ISO-8859-1 maps each byte to one character and back, so binary content
		// survives the conversion.
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		sendBytes(exchange, status, JSON.writeValueAsBytes(json));
	}

	private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		// The length is declared up front, and the body then exactly fills it.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		// Closes the stream once it has been read to the end.
		try (in) {
			return in.readAllBytes();
		}
	}
}
