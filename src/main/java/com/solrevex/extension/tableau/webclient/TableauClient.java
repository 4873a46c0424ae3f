/*
 * Talks JSON to a server's REST API under endpoint/api/3.4. signIn stores a session token and a
 * site id: request adds the token header to every later call, and site() puts the site id in front
 * of site-scoped paths, so those methods fail with "Not signed in" until signIn succeeds. Every
 * call goes through send, which defaults the Content-Type to JSON, turns interrupts and bad
 * request arguments into IOException and any non-2xx status into ServerApiException. The JSON
 * helpers treat a missing group as an empty list, and close signs out.
 */
package com.solrevex.extension.tableau.webclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of the server's REST API (JSON): signs in by user name and password or by personal access token to a
 * site, then lists sites, projects and data sources, publishes, downloads and deletes data sources.
 */
public class TableauClient implements AutoCloseable {

	/**
	 * Part of every request path, so it fixes which API version the server is asked for.
	 */
	private static final String API_VERSION = "3.4";
	/**
	 * Folder under the caller's folder that downloadHyperFile writes to and locateHyperfile
	 * searches.
	 */
	private static final String HYPER_FOLDER = "Tableautemp_hyper_file";

	public enum Method {
		USERNAME_PASSWORD, PERSONAL_ACCESS_TOKEN
	}

	public static class Credentials {

		private final Method method;
		private final String identifier;
		private final String secret;
		private final String contentUrl;

		public Credentials(Method method, String identifier, String secret, String contentUrl) {
			this.method = method;
			this.identifier = identifier;
			this.secret = secret;
			this.contentUrl = contentUrl;
		}

		public Method getMethod() {
			return method;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getSecret() {
			return secret;
		}

		public String getContentUrl() {
			return contentUrl;
		}
	}

	private final String api;
	/**
	 * One HTTP client shared by all requests of this instance.
	 */
	private final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Null while signed out; request then sends no auth header.
	 */
	private String token;
	/**
	 * Null while signed out; site() refuses to build site paths then.
	 */
	private String siteId;

	public TableauClient(String endpoint) throws IOException {
		if (endpoint == null || endpoint.trim().isEmpty()) {
			throw new IOException("No server endpoint given");
		}
		// Trailing slashes are stripped before the version path is appended: "host//" becomes
		// "host/api/3.4".
		api = endpoint.trim().replaceAll("/+$", "") + "/api/" + API_VERSION;
	}

	public void signIn(Credentials credentials) throws IOException {
		// A null content URL is sent as an empty string.
		JSONObject body = new JSONObject().put("site", new JSONObject().put("contentUrl",
				credentials.getContentUrl() == null ? "" : credentials.getContentUrl()));
		// The body is {"credentials":{"site":{...}, plus token name and secret or user name and
		// password}}.
		if (credentials.getMethod() == Method.PERSONAL_ACCESS_TOKEN) {
			body.put("personalAccessTokenName", credentials.getIdentifier()).put("personalAccessTokenSecret", credentials.getSecret());
		} else {
			body.put("name", credentials.getIdentifier()).put("password", credentials.getSecret());
		}
		// No token is held yet, so the sign-in request goes without an auth header.
		JSONObject answer = json(send(request("/auth/signin").POST(jsonBody(new JSONObject().put("credentials", body)))));
		JSONObject signedIn = answer.getJSONObject("credentials");
		// A missing token or site id raises the unchecked JSONException, not an IOException.
		token = signedIn.getString("token");
		siteId = signedIn.getJSONObject("site").getString("id");
	}

	public void signOut() throws IOException {
		// Does nothing when not signed in; if the request fails, the token and site id stay set.
		if (token != null) {
			send(request("/auth/signout").POST(HttpRequest.BodyPublishers.noBody()));
			token = null;
			siteId = null;
		}
	}

	/** The content URLs of the sites the user may see. */
	public List<String> getSites(int max) throws IOException {
		// Not site-scoped, so it needs no site id; max is put into the query as is.
		return names(json(send(request("/sites?pageSize=" + max).GET())), "sites", "site", "contentUrl");
	}

	public List<String> getProjects(int max) throws IOException {
		return names(json(send(request(site("/projects?pageSize=" + max)).GET())), "projects", "project", "name");
	}

	/** The id of the project of that name, "" where there is none. */
	public String getProjectId(String name) throws IOException {
		// The filter is URL-encoded: name "a b" gives "name%3Aeq%3Aa+b".
		JSONObject answer = json(send(request(site("/projects?filter=" + encode("name:eq:" + name))).GET()));
		return firstId(answer, "projects", "project");
	}

	/** The names of the data sources in the project (of every project where the id is empty). */
	public List<String> getHyperFilesInProject(String projectId, int max) throws IOException {
		// Only one page of at most max data sources is fetched and then filtered here, so the
		// result can hold fewer than max names even where the project has more.
		JSONArray sources = list(json(send(request(site("/datasources?pageSize=" + max)).GET())), "datasources", "datasource");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < sources.length(); i++) {
			JSONObject source = sources.getJSONObject(i);
			JSONObject project = source.optJSONObject("project");
			// && binds tighter than ||: a null or empty id keeps every source; otherwise a source
			// without a project is dropped.
			if (projectId == null || projectId.isEmpty() || project != null && projectId.equals(project.optString("id"))) {
				names.add(source.getString("name"));
			}
		}
		return names;
	}

	/** Publishes the file as a data source, into the project of that id (the default project where it is empty). */
	public void uploadDataSource(InputStream file, String projectId, String name, String fileType, boolean overwrite,
			boolean append) throws IOException {
		JSONObject dataSource = new JSONObject().put("name", name);
		if (projectId != null && !projectId.isEmpty()) {
			dataSource.put("project", new JSONObject().put("id", projectId));
		}
		// A random boundary, used to separate the two parts of the multipart/mixed body.
		String boundary = UUID.randomUUID().toString();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// First part: the JSON payload; second part: the file bytes, named name.fileType, such as
		// "sales.hyper".
		body.write(("--" + boundary + "\r\nContent-Disposition: name=\"request_payload\"\r\nContent-Type: application/json\r\n\r\n"
				+ new JSONObject().put("datasource", dataSource) + "\r\n--" + boundary
				+ "\r\nContent-Disposition: name=\"tableau_datasource\"; filename=\"" + name + "." + fileType
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// The whole file is buffered in memory; the caller's stream is left open.
		file.transferTo(body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		send(request(site("/datasources?datasourceType=" + encode(fileType) + "&overwrite=" + overwrite + "&append=" + append))
				.header("Content-Type", "multipart/mixed; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** The id of the data source of that name, "" where there is none. */
	public String fetchDataSourceId(String name) throws IOException {
		return firstId(json(send(request(site("/datasources?filter=" + encode("name:eq:" + name))).GET())), "datasources", "datasource");
	}

	public void deletedDataSource(String id) throws IOException {
		// The id is URL-encoded into the path.
		send(request(site("/datasources/" + encode(id))).DELETE());
	}

	/** Downloads the data source's content into the folder's Tableautemp_hyper_file folder, unpacking a packaged one. */
	public void downloadHyperFile(String id, Path folder) throws IOException {
		// The whole content is held in memory before it is unpacked or written.
		HttpResponse<byte[]> response = send(request(site("/datasources/" + encode(id) + "/content")).GET());
		Path target = folder.resolve(HYPER_FOLDER).normalize();
		Files.createDirectories(target);
		try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(response.body()))) {
			ZipEntry entry;
			boolean packaged = false;
			while ((entry = zip.getNextEntry()) != null) {
				packaged = true;
				Path file = target.resolve(entry.getName()).normalize();
				// An entry such as "../x" resolves outside the target after normalize and stops
				// the download with an IOException.
				if (!file.startsWith(target)) {
					throw new IOException("Entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(file);
				} else {
					Files.createDirectories(file.getParent());
					Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// A body that yields no zip entries is written as a single file at
			// Data/Extracts/<id>.hyper under the target.
			if (!packaged) {
				Files.write(Files.createDirectories(target.resolve("Data").resolve("Extracts")).resolve(id + ".hyper"), response.body());
			}
		}
	}

	/** The first .hyper file under the folder's Tableautemp_hyper_file folder. */
	public Path locateHyperfile(Path folder) throws IOException {
		// Walks the whole tree and returns the first match in walk order; a missing folder makes
		// Files.walk throw.
		try (Stream<Path> files = Files.walk(folder.resolve(HYPER_FOLDER))) {
			return files.filter(p -> p.getFileName().toString().endsWith(".hyper")).findFirst()
					.orElseThrow(() -> new IOException("No .hyper file in the downloaded data source"));
		}
	}

	@Override
	public void close() throws IOException {
		// Signing out is all close does, so try-with-resources ends the session.
		signOut();
	}

	private String site(String path) throws IOException {
		if (siteId == null) {
			throw new IOException("Not signed in");
		}
		return "/sites/" + siteId + path;
	}

	private HttpRequest.Builder request(String path) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(api + path)).header("Accept", "application/json");
		// The auth header is added only after a successful signIn.
		return token == null ? builder : builder.header("X-Tableau-Auth", token);
	}

	private static HttpRequest.BodyPublisher jsonBody(JSONObject body) {
		return HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8);
	}

	private HttpResponse<byte[]> send(HttpRequest.Builder request) throws IOException {
		HttpResponse<byte[]> response;
		try {
			HttpRequest built = request.build();
			// A Content-Type set by the caller, such as the multipart one of uploadDataSource, is
			// kept; every other request, GET included, gets JSON.
			if (built.headers().firstValue("Content-Type").isEmpty()) {
				built = request.header("Content-Type", "application/json").build();
			}
			response = http.send(built, HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before the interrupt is reported as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		// Any status outside 200–299 is an error: 404 / 100 is 4, while 204 passes.
		if (response.statusCode() / 100 != 2) {
			String text = new String(response.body(), StandardCharsets.UTF_8);
			String detail = text;
			try {
				JSONObject error = new JSONObject(text).getJSONObject("error");
				// A JSON error body gives "summary: detail (code)"; any other body is passed on as
				// plain text.
				detail = error.optString("summary") + ": " + error.optString("detail") + " (" + error.optString("code") + ")";
			} catch (JSONException e) {
				// not a JSON error: its text is the detail
			}
			throw new ServerApiException("The server answered " + response.statusCode(), detail);
		}
		return response;
	}

	private static JSONObject json(HttpResponse<byte[]> response) throws IOException {
		try {
			return new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Unexpected answer: " + e.getMessage(), e);
		}
	}

	/**
	 * A missing group or item gives an empty array: {"projects":{}} lists nothing.
	 */
	private static JSONArray list(JSONObject answer, String group, String item) {
		JSONObject items = answer.optJSONObject(group);
		JSONArray array = items == null ? null : items.optJSONArray(item);
		return array == null ? new JSONArray() : array;
	}

	private static List<String> names(JSONObject answer, String group, String item, String key) {
		JSONArray items = list(answer, group, item);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			// An item without the key contributes "".
			names.add(items.getJSONObject(i).optString(key));
		}
		return names;
	}

	private static String firstId(JSONObject answer, String group, String item) {
		JSONArray items = list(answer, group, item);
		// Where nothing matches, the result is "", which callers can check for.
		return items.length() == 0 ? "" : items.getJSONObject(0).optString("id");
	}

	private static String encode(String text) {
		// Form-encodes in UTF-8, turning spaces into "+" and ":" into "%3A".
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
