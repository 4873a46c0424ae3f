/*
 * Runs the list, list-content and download operators of the 010 and 129 connector variants against
 * a loopback HttpServer that answers like the Graph API and the client-credential token endpoint.
 * start redirects the graph URL setting and registers a settings bundle for the token address.
 * Each test then assembles a process from operator and run, and downloads take their file table
 * either from a list operator or from a CSV annotated with a token and site ID. The handler serves
 * canned listings, paged and unusual entries and file content, answers 401 to anything it does not
 * recognise, and logs requests, which some tests clear first.
 */
package com.solrevex.extension.sharepoint_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The SharePoint list and download operators (010: pasted token; 129: client-credential token) against a loopback
 * server standing for the Graph API and the token address. The site Team holds a.txt, the folder docs (b.csv) and
 * readme; the tokens tok and new are valid.
 */
class SharepointTest {

	/**
	 * Setting key redirected in start, changed by the unreachable-graph test and restored both by
	 * that test and by stop.
	 */
	private static final String GRAPH = "solrevex.microsoft_graph.url";
	/**
	 * Filled with the id, the name, the tail of the web URL, one digit of the creation date and
	 * extra JSON after lastModifiedBy; %%20 becomes a literal %20, which stays encoded in the
	 * expected rows.
	 */
	private static final String ENTRY = "{\"id\":\"%s\",\"name\":\"%s\",\"webUrl\":\"https://company.sharepoint.com/sites/Team/Shared%%20Documents/%s\","
			+ "\"createdDateTime\":\"2024-01-0%sT10:00:00Z\",\"lastModifiedDateTime\":\"2024-02-01T10:00:00Z\","
			+ "\"createdBy\":{\"user\":{\"displayName\":\"Ann\"}},\"lastModifiedBy\":{\"user\":{\"displayName\":\"Bob\"}}%s}";
	/**
	 * The site root in listing order: a file, a folder with one child, and readme, a file with no
	 * extension.
	 */
	private static final List<String> ROOT = List.of(String.format(ENTRY, "f1", "a.txt", "a.txt", "1", ",\"file\":{}"),
			String.format(ENTRY, "d1", "docs", "docs", "2", ",\"folder\":{\"childCount\":1}"),
			String.format(ENTRY, "f2", "readme", "readme", "3", ",\"file\":{}"));

	@TempDir
	static Path dir;

	private static HttpServer server;
	/**
	 * Method, path and, if not empty, body of each request, such as a token POST with its form
	 * body.
	 */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", SharepointTest::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ParameterService.setParameterValue(GRAPH, base);
		// Two settings that put the connector's token address on this server; the handler expects
		// the token request at /tenant/oauth2/token.
		I18N.registerSettingsBundle(new ListResourceBundle() {

			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "sharepoint_connection.oauth2.url.domain", base + "/" },
						{ "sharepoint_connection.oauth2.url.resource", "/oauth2/token" } };
			}
		});
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		ParameterService.setParameterValue(GRAPH, null);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		// getPath is decoded, so a # sent as %23 in the folder name Robot #1 arrives as #;
		// getRawQuery stays as sent, so $top=2 and $skiptoken=2 compare literally.
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Only a word-character id followed by /content/ with its trailing slash matches:
		// /v1.0/sites/site1/drive/items/f1/content/ gives f1.
		Matcher content = Pattern.compile("/v1.0/sites/site1/drive/items/(\\w+)/content/").matcher(path);
		String answer = null;
		// The token is handed out only to a form body holding the 129 secret, whose & arrives
		// encoded as %26, and the returned token passes the bearer check below.
		if (path.equals("/tenant/oauth2/token") && body.contains("client_secret=s%26cret")) {
			answer = "{\"access_token\":\"new\",\"token_type\":\"Bearer\"}";
		} else if (!"Bearer tok".equals(auth) && !"Bearer new".equals(auth)) {
			answer = null;
		} else if (path.equals("/v1.0/sites/company.sharepoint.com:/sites/Team/")) {
			answer = "{\"id\":\"site1\",\"displayName\":\"Team\"}";
		} else if (path.equals("/v1.0/sites/site1/drive/root/children")) {
			// No query lists all three root entries; $top=2 parses to 2 and keeps a.txt and docs.
			int top = query == null ? ROOT.size() : Integer.parseInt(query.replace("$top=", ""));
			answer = "{\"value\":[" + String.join(",", ROOT.subList(0, top)) + "]}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/docs:/children")) {
			answer = "{\"value\":[" + String.format(ENTRY, "f3", "b.csv", "docs/b.csv", "4", ",\"file\":{}") + "]}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/paged:/children")) {
			// two pages, the first linking to the second
			answer = "$skiptoken=2".equals(query) ? "{\"value\":[" + String.format(ENTRY, "f6", "e.txt", "e.txt", "7", ",\"file\":{}") + "]}"
					: "{\"value\":[" + String.format(ENTRY, "f5", "d.txt", "d.txt", "6", ",\"file\":{}") + "],\"@odata.nextLink\":\"http://127.0.0.1:"
							+ server.getAddress().getPort() + path + "?$skiptoken=2\"}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/big:/children")) {
			// 3000000000 exceeds the int maximum 2147483647, so this size only fits a long; the
			// second entry has a shared facet with an owner and a scope.
			answer = "{\"value\":[" + String.format(ENTRY, "f7", "big.iso", "big.iso", "8", ",\"file\":{},\"size\":3000000000") + ","
					+ String.format(ENTRY, "f8", "s.txt", "s.txt", "9", ",\"file\":{},\"shared\":{\"owner\":{\"user\":{\"displayName\":\"Ann\"}},\"scope\":\"users\"}") + "]}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/expanded:/children")) {
			// entries as a request expanding thumbnails, children and permissions gets them, a folder with its recommended view
			answer = "{\"value\":[" + String.format(ENTRY, "f9", "t.png", "t.png", "1", ",\"file\":{},\"thumbnails\":[{\"id\":\"0\",\"small\":{\"height\":96,\"width\":96}}]")
					+ "," + String.format(ENTRY, "d2", "sub", "sub", "2", ",\"folder\":{\"childCount\":1,\"view\":{\"sortBy\":\"name\"}},\"children\":[" + String.format(ENTRY, "f10", "u.txt", "sub/u.txt", "3",
							",\"file\":{},\"parentReference\":{\"id\":\"d2\"}") + "],\"permissions\":[{\"id\":\"p1\",\"roles\":[\"read\"]}]") + "]}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/empty:/children")) {
			answer = "{\"value\":[]}";
		} else if (path.equals("/v1.0/sites/site1/drive/root:/Robot #1:/children")) {
			// made by an application: no user in createdBy and lastModifiedBy
			answer = "{\"value\":[" + String.format(ENTRY, "f4", "c.txt", "c.txt", "5", ",\"file\":{}").replace("\"user\"", "\"application\"") + "]}";
		} else if (content.matches() && content.group(1).equals("cut")) {
			// a download that breaks off after its first bytes
			exchange.sendResponseHeaders(200, 0);
			// Length 0 made the response chunked; after these 7 bytes are flushed, the thrown
			// exception ends the exchange before the body is complete, so the client gets a
			// partial download.
			exchange.getResponseBody().write("content".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			throw new IOException("broken off");
		} else if (content.matches()) {
			// Each downloaded file holds the words content of and its id, such as content of f1.
			answer = "content of " + content.group(1);
		}
		byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String operator(String key, String name, String... parameters) {
		// Operator element with the sharepoint_connector prefix, followed by pairs of parameter
		// keys and values.
		StringBuilder xml = new StringBuilder("<operator class=\"sharepoint_connector:" + key + "\" name=\"" + name + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			// & is escaped as &amp; so the XML stays well formed; the 010 token URL and the 129
			// secret both contain &.
			xml.append("<parameter key=\"").append(parameters[i]).append("\" value=\"").append(parameters[i + 1].replace("&", "&amp;")).append("\"/>");
		}
		return xml.append("</operator>").toString();
	}

	/** Runs the operators; the connections are "from_op.port>to_op.port", a missing operator a process port. */
	private static IOContainer run(List<String> operators, List<String> connections, IOContainer input) throws Exception {
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>");
		operators.forEach(xml::append);
		for (String connection : connections) {
			// Root.example set>result 1 splits into Root with example set and result 1 alone,
			// giving from_op, from_port and a process to_port; a part without a dot is a port of
			// the process itself.
			String[] ends = connection.split(">");
			String[] from = ends[0].split("\\.");
			String[] to = ends[1].split("\\.");
			xml.append("<connect ").append(from.length == 2 ? "from_op=\"" + from[0] + "\" from_port=\"" + from[1] : "from_port=\"" + from[0])
					.append("\" ").append(to.length == 2 ? "to_op=\"" + to[0] + "\" to_port=\"" + to[1] : "to_port=\"" + to[0]).append("\"/>");
		}
		return new Process(xml.append("</process></operator></process>").toString()).run(input);
	}

	/**
	 * The 010 settings: the token as a URL whose fragment carries access_token and token_type, the
	 * site Team and a bare host name.
	 */
	private static final String[] LIST_010 = { "Auth Token", "https://login.example/#access_token=tok&token_type=Bearer",
			"SharePoint Site", "Team", "SharePoint URL", "company.sharepoint.com" };
	/**
	 * The 129 settings: tenant, client and a secret with &, which must survive XML escaping and
	 * form encoding, plus the host as a full URL with scheme and trailing slash.
	 */
	private static final String[] LIST_129 = { "Directory (tenant) ID", "tenant", "Application (client) ID", "app", "Client Secret",
			"s&cret", "SharePoint Site", "Team", "SharePoint URL", "https://company.sharepoint.com/" };

	/**
	 * The parameter array followed by the extra pairs, leaving both inputs as they were.
	 */
	private static String[] with(String[] parameters, String... more) {
		String[] all = new String[parameters.length + more.length];
		System.arraycopy(parameters, 0, all, 0, parameters.length);
		System.arraycopy(more, 0, all, parameters.length, more.length);
		return all;
	}

	/**
	 * One string per example, its values joined by | in attribute order; missing values come out
	 * as ?, which the hash-folder test checks.
	 */
	private static List<String> rows(ExampleSet set) {
		List<String> rows = new ArrayList<>();
		for (Example example : set) {
			List<String> values = new ArrayList<>();
			set.getAttributes().allAttributes().forEachRemaining(a -> values.add(example.getValueAsString(a)));
			rows.add(String.join("|", values));
		}
		return rows;
	}

	/**
	 * Expected row for a.txt: name, parent path, web URL, creator, creation time, modifier,
	 * modification time, id and folder flag.
	 */
	private static final String A_ROW = "a.txt|Team/Shared Documents|https://company.sharepoint.com/sites/Team/Shared%20Documents/a.txt|Ann|"
			+ "2024-01-01T10:00:00Z|Bob|2024-02-01T10:00:00Z|f1|false";

	@Test
	void listFilesGivesTheFileTableOfTheSiteAndOfAFolder() throws Exception {
		// Max. files 2 leaves only the first two root entries; Docs lists the folder docs.
		IOContainer results = run(List.of(operator("list_files", "Root", with(LIST_010, "Max. files to list", "2")),
				operator("list_files", "Docs", with(LIST_010, "Scan specific folder", "true", "Name of folder", "docs"))),
				List.of("Root.example set>result 1", "Docs.example set>result 2"), new IOContainer());
		ExampleSet root = (ExampleSet) results.getElementAt(0);
		assertEquals(List.of(A_ROW, "docs|Team/Shared Documents|https://company.sharepoint.com/sites/Team/Shared%20Documents/docs|Ann|"
				+ "2024-01-02T10:00:00Z|Bob|2024-02-01T10:00:00Z|d1|true"), rows(root));
		// The annotations carry the site ID and the token taken from the URL fragment, which the
		// download operators read later.
		assertEquals("site1", root.getAnnotations().get("sharepointSiteId"));
		assertEquals("tok", root.getAnnotations().get("authToken"));
		assertEquals(List.of("b.csv"), rows((ExampleSet) results.getElementAt(1)).stream().map(r -> r.split("\\|")[0]).collect(Collectors.toList()));
	}

	@Test
	void listFilesOfAFolderWithAHashLeavesAMissingUserEmpty() throws Exception {
		// Both variants on a folder whose name has a space and #; creator and modifier, columns 3
		// and 5, are ? because the entry names an application instead of a user.
		IOContainer results = run(List.of(operator("list_files", "Files", with(LIST_010, "Scan specific folder", "true", "Name of folder", "Robot #1")),
				operator("list_content", "Content", with(LIST_129, "Scan specific folder", "true", "Name of folder", "Robot #1"))),
				List.of("Files.example set>result 1", "Content.example set>result 2"), new IOContainer());
		for (int i = 0; i < 2; i++) {
			String[] row = rows((ExampleSet) results.getElementAt(i)).get(0).split("\\|");
			assertEquals(List.of("c.txt", "?", "?"), List.of(row[0], row[3], row[5]));
		}
	}

	@Test
	void listFilesAndContentListEveryPageOfAFolder() throws Exception {
		// The handler splits this folder over two pages, so e.txt appears only if the nextLink is
		// followed.
		IOContainer results = run(List.of(operator("list_files", "Files", with(LIST_010, "Scan specific folder", "true", "Name of folder", "paged")),
				operator("list_content", "Content", with(LIST_129, "Scan specific folder", "true", "Name of folder", "paged"))),
				List.of("Files.example set>result 1", "Content.example set>result 2"), new IOContainer());
		for (int i = 0; i < 2; i++) {
			assertEquals(List.of("d.txt", "e.txt"), rows((ExampleSet) results.getElementAt(i)).stream().map(r -> r.split("\\|")[0]).collect(Collectors.toList()));
		}
	}

	@Test
	void listFilesReadsAFileOverTwoGigabytesAndASharedFile() throws Exception {
		// Each row must come through despite the oversized size value and the shared facet.
		IOContainer results = run(List.of(operator("list_files", "Files", with(LIST_010, "Scan specific folder", "true", "Name of folder", "big"))),
				List.of("Files.example set>result 1"), new IOContainer());
		assertEquals(List.of("big.iso", "s.txt"), rows((ExampleSet) results.getElementAt(0)).stream().map(r -> r.split("\\|")[0]).collect(Collectors.toList()));
	}

	@Test
	void listFilesAndContentReadEntriesWithThumbnailsChildrenPermissionsAndAFolderView() throws Exception {
		// The entries carry thumbnails, an embedded children array, permissions and a folder view;
		// only the two top-level entries are expected as rows.
		IOContainer results = run(List.of(operator("list_files", "Files", with(LIST_010, "Scan specific folder", "true", "Name of folder", "expanded")),
				operator("list_content", "Content", with(LIST_129, "Scan specific folder", "true", "Name of folder", "expanded"))),
				List.of("Files.example set>result 1", "Content.example set>result 2"), new IOContainer());
		for (int i = 0; i < 2; i++) {
			assertEquals(List.of("t.png", "sub"), rows((ExampleSet) results.getElementAt(i)).stream().map(r -> r.split("\\|")[0]).collect(Collectors.toList()));
		}
	}

	@Test
	void listContentFetchesAClientCredentialTokenAndListsSiteAndFolder() throws Exception {
		// Cleared so the token POST checked below comes from this run.
		requests.clear();
		IOContainer results = run(List.of(operator("list_content", "Root", LIST_129),
				operator("list_content", "Docs", with(LIST_129, "Scan specific folder", "true", "Name of folder", "docs"))),
				List.of("Root.example set>result 1", "Docs.example set>result 2"), new IOContainer());
		// The form body is compared verbatim, so parameter order and encoding must match.
		assertTrue(requests.contains("POST /tenant/oauth2/token client_id=app&resource=https%3A%2F%2Fgraph.microsoft.com"
				+ "&grant_type=client_credentials&client_secret=s%26cret"), requests.toString());
		ExampleSet root = (ExampleSet) results.getElementAt(0);
		// Three rows, the whole root listing without a $top limit.
		assertEquals(3, root.size());
		assertEquals(A_ROW, rows(root).get(0));
		// The annotation holds the fetched client-credential token instead of a pasted one.
		assertEquals("new", root.getAnnotations().get("authToken"));
		assertEquals(1, ((ExampleSet) results.getElementAt(1)).size());
	}

	private IOContainer listAndDownload010(Path target, String overwrite) throws Exception {
		// The list output feeds the download; only the download collection is returned.
		return run(List.of(operator("list_files", "List", LIST_010),
				operator("download_files", "Download", "Download Path", target.toString(), "Overwrite existing files", overwrite)),
				List.of("List.example set>Download.example set", "Download.collection>result 1"), new IOContainer());
	}

	@Test
	void downloadFromSharepointWritesTheFilesThenCopiesAndRefusesExistingOnes() throws Exception {
		Path target = Files.createDirectories(dir.resolve("d010"));
		// Two files come back, a.txt and readme; the folder docs is not among them.
		IOObjectCollection<?> files = (IOObjectCollection<?>) listAndDownload010(target, "false").getElementAt(0);
		assertEquals(2, files.size());
		assertEquals("content of f1", Files.readString(target.resolve("a.txt")));
		assertEquals("content of f2", Files.readString(target.resolve("readme")));
		// again without overwrite: a.txt goes to a_copy.txt, readme (no extension) cannot be copied
		UserError exists = assertThrows(UserError.class, () -> listAndDownload010(target, "false"));
		assertEquals("sharepoint_connector.file_exists", exists.getErrorIdentifier());
		assertEquals("content of f1", Files.readString(target.resolve("a_copy.txt")));
	}

	@Test
	void downloadFromSharepointGoesOnWhenAFileCannotBeOpened() throws Exception {
		Path target = Files.createDirectories(dir.resolve("d010open"));
		// A directory named a.txt blocks that file even with overwrite on; readme must still be
		// written.
		Files.createDirectories(target.resolve("a.txt"));
		listAndDownload010(target, "true");
		assertEquals("content of f2", Files.readString(target.resolve("readme")));
	}

	/** The download of 010 on a file table of the test. */
	private IOContainer download010(Path target, String overwrite, String csv) throws Exception {
		// The CSV becomes the file table, and the annotations give the token and site ID a list
		// operator would attach.
		ExampleSet table = Launcher.readCsv(Files.writeString(dir.resolve("table010.csv"), csv).toFile());
		table.getAnnotations().put("authToken", "tok");
		table.getAnnotations().put("sharepointSiteId", "site1");
		return run(List.of(operator("download_files", "Download", "Download Path", target.toString(), "Overwrite existing files", overwrite)),
				List.of("input 1>Download.example set", "Download.collection>result 1"), new IOContainer(table));
	}

	@Test
	void downloadFromSharepointLeavesFailedDownloadsOutAndKeepsAnExistingCopy() throws Exception {
		Path target = Files.createDirectories(dir.resolve("d010failed"));
		Files.createDirectories(target.resolve("b.txt"));
		// a.txt downloads, cut breaks off midway and b.txt is blocked by a directory, so only
		// a.txt is in the collection.
		IOObjectCollection<?> files = (IOObjectCollection<?>) download010(target, "true",
				"filename,sharepointId,folder\na.txt,f1,false\ncut.txt,cut,false\nb.txt,f2,false\n").getElementAt(0);
		assertEquals(1, files.size());
		assertEquals("content of f1", Files.readString(((SimpleFileObject) files.getObjects().get(0)).getFile().toPath()));
		// without overwrite a.txt would go to a_copy.txt, which exists
		Files.writeString(target.resolve("a_copy.txt"), "mine");
		// The copy target is taken as well, so the run must fail without touching it.
		UserError exists = assertThrows(UserError.class, () -> download010(target, "false", "filename,sharepointId,folder\na.txt,f1,false\n"));
		assertEquals("sharepoint_connector.file_exists", exists.getErrorIdentifier());
		assertEquals("mine", Files.readString(target.resolve("a_copy.txt")));
	}

	@Test
	void downloadFromSharepointFailsOnATableWithoutFolderColumn() throws Exception {
		assertThrows(RuntimeException.class, () -> download010(Files.createDirectories(dir.resolve("d010nofolder")), "true", "filename,sharepointId\na.txt,f1\n"));
	}

	@Test
	void listFilesReportsAnUnreachableGraph() throws Exception {
		// Binding port 0 and closing the socket leaves a port with no listener, so the Graph call
		// is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			ParameterService.setParameterValue(GRAPH, "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			UserError error = assertThrows(UserError.class, () -> run(List.of(operator("list_files", "List", LIST_010)),
					List.of("List.example set>result 1"), new IOContainer()));
			assertEquals("sharepoint_connector.connection.problem", error.getErrorIdentifier());
		} finally {
			// Restored in finally, since the setting is static and later tests need the server.
			ParameterService.setParameterValue(GRAPH, "http://127.0.0.1:" + server.getAddress().getPort());
		}
	}

	@Test
	void listContentOfAnEmptyFolderIsAnEmptyTable() throws Exception {
		IOContainer results = run(List.of(operator("list_content", "Empty", with(LIST_129, "Scan specific folder", "true", "Name of folder", "empty"))),
				List.of("Empty.example set>result 1"), new IOContainer());
		assertEquals(0, ((ExampleSet) results.getElementAt(0)).size());
	}

	/** The download of 129 on a file table of the test: an expired token, a file, a folder, a name leaving the target. */
	private IOContainer download129(Path target, String overwrite) throws Exception {
		// Rows: readme, the folder docs, and ../evil.txt, a name pointing out of the target
		// folder; the token expired is refused, so only the refresh gets through.
		ExampleSet table = Launcher.readCsv(Files.writeString(dir.resolve("table.csv"),
				"filename,sharepointId,folder\nreadme,f2,false\ndocs,d1,true\n../evil.txt,f1,false\n").toFile());
		table.getAnnotations().put("authToken", "expired");
		table.getAnnotations().put("sharepointSiteId", "site1");
		return run(List.of(operator("download_content", "Download", with(new String[] { "Download Path", target.toString(),
				"Overwrite existing files", overwrite, "Refresh token", "true" }, LIST_129))),
				List.of("input 1>Download.example set", "Download.collection>result 1"), new IOContainer(table));
	}

	@Test
	void downloadKeepsAnExistingFileAndReportsTheFailedRequest() throws Exception {
		Path target = Files.createDirectories(dir.resolve("kept"));
		Files.writeString(target.resolve("a.txt"), "mine");
		// The table asks for a.txt, which already exists with the content mine.
		ExampleSet table = Launcher.readCsv(Files.writeString(dir.resolve("kept.csv"), "filename,sharepointId,folder\na.txt,f1,false\n").toFile());
		table.getAnnotations().put("authToken", "expired");
		table.getAnnotations().put("sharepointSiteId", "site1");
		// 129 with the refresh but none of its settings, 010 with a token the server refuses; without overwrite the copy fails
		for (String[] download : List.of(new String[] { "download_content", "Refresh token", "true", "205" },
				new String[] { "download_files", "Auth Token", "expired", "sharepoint_connector.authentication_error" })) {
			// Each variant runs with and without overwrite and must fail with its own error
			// identifier each time.
			for (String overwrite : List.of("true", "false")) {
				UserError error = assertThrows(UserError.class, () -> run(List.of(operator(download[0], "Download", "Download Path",
						target.toString(), "Overwrite existing files", overwrite, download[1], download[2])),
						List.of("input 1>Download.example set", "Download.collection>result 1"), new IOContainer(table)));
				assertEquals(download[3], error.getErrorIdentifier());
			}
		}
		// After all four runs a.txt is unchanged and no copy was made.
		assertEquals("mine", Files.readString(target.resolve("a.txt")));
		assertFalse(Files.exists(target.resolve("a_copy.txt")));
	}

	@Test
	void downloadContentKeepsAnExistingCopy() throws Exception {
		Path target = Files.createDirectories(dir.resolve("d129copy"));
		Files.writeString(target.resolve("a.txt"), "mine");
		// Both a.txt and its copy name exist, so without overwrite there is nowhere to write.
		Files.writeString(target.resolve("a_copy.txt"), "mine too");
		ExampleSet table = Launcher.readCsv(Files.writeString(dir.resolve("copy.csv"), "filename,sharepointId,folder\na.txt,f1,false\n").toFile());
		table.getAnnotations().put("authToken", "tok");
		table.getAnnotations().put("sharepointSiteId", "site1");
		UserError exists = assertThrows(UserError.class, () -> run(List.of(operator("download_content", "Download", "Download Path", target.toString(),
				"Overwrite existing files", "false")), List.of("input 1>Download.example set", "Download.collection>result 1"), new IOContainer(table)));
		assertEquals("sharepoint_connector.file_exists", exists.getErrorIdentifier());
		assertEquals("mine too", Files.readString(target.resolve("a_copy.txt")));
	}

	@Test
	void downloadContentRetriesWithAFreshTokenAndRefusesExistingFilesAndTraversal() throws Exception {
		// Target is d129/in, so ../evil.txt would land in d129, where the check below looks.
		Path target = Files.createDirectories(dir.resolve("d129/in"));
		requests.clear();
		// One file, readme; the folder row and the name leaving the target add nothing.
		IOObjectCollection<?> files = (IOObjectCollection<?>) download129(target, "false").getElementAt(0);
		assertEquals(1, files.size());
		assertEquals("content of f2", Files.readString(target.resolve("readme")));
		assertFalse(Files.exists(dir.resolve("d129/evil.txt")));
		// Exactly one token POST: the expired token is refreshed once for the whole table, not
		// once per row.
		assertEquals(1, requests.stream().filter(r -> r.startsWith("POST /tenant/oauth2/token")).count());
		// Second run: readme exists and has no extension, so no copy name can be made.
		UserError exists = assertThrows(UserError.class, () -> download129(target, "false"));
		assertEquals("sharepoint_connector.file_exists", exists.getErrorIdentifier());
	}
}
