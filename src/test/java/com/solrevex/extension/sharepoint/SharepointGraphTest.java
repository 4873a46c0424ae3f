/*
 * Drives the SharePoint operators, the connection test, the file chooser and the connection dialog
 * against a loopback HttpServer whose handler answers like the sign-in token endpoint and the
 * Graph endpoints, working from in-memory state. start points the graph and login URL settings at
 * that server, registers a local repository and writes two stored connections. Each test then
 * builds a one-operator process through run, or works the view, handler or dialog directly. The
 * handler serves and changes the files map as a small drive, counts checkouts and logs requests;
 * these static collections live for the whole class, so entries one test adds stay visible to the
 * tests after it.
 */
package com.solrevex.extension.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.ConnectionEditDialog;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFile;
import com.solrevex.extension.sharepoint.gui.SharepointConnectionGUI;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.extension.sharepoint.operator.SharePointListReader;
import com.solrevex.extension.sharepoint.operator.SharePointReader;
import com.solrevex.extension.sharepoint.operator.delegatedsharepoint.SharepointOauth;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ParameterService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The SharePoint operators on a delegated cloud-sharepoint connection against a loopback server standing for the
 * Graph API (site Team, drive Documents with the folder a, list Tasks) and the sign-in address, where the refresh
 * token r1 gives the access token new.
 */
class SharepointGraphTest {

	/**
	 * Name the local repository is registered under; run and test address stored connections as
	 * //spRepo/ followed by the connection name.
	 */
	private static final String REPO = "spRepo";
	/**
	 * Site look-up path for the host and site Team, the only site path the handler answers; a
	 * connection to any other site or host falls through to the 404 branch, which is how its
	 * connection test fails.
	 */
	private static final String SITE = "/v1.0/sites/company.sharepoint.com:/sites/Team/";

	@TempDir
	static Path dir;

	private static HttpServer server;
	private static String base;
	private static LocalRepository repository;
	/**
	 * Drive contents keyed by path below the drive root, such as a/b.csv; folders have no keys of
	 * their own and exist only as prefixes of stored paths. The TreeMap keeps keys sorted, so
	 * listings come out in name order, and the map is wrapped because the server thread and the
	 * test thread both touch it.
	 */
	static final Map<String, String> files = Collections.synchronizedMap(new TreeMap<>());
	/**
	 * Method and rewritten path of each request, such as GET
	 * /v1.0/drives/drv1/root:/a/b.csv:/content; nothing clears it, so tests only check that an
	 * entry is present.
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Number of checkout requests; the handler answers the first four with 204 and the fifth and
	 * later ones with 500.
	 */
	static final AtomicInteger checkouts = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", SharepointGraphTest::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// With both settings on the loopback server, Graph calls go to base and the sign-in
		// address is base/login, so token requests reach /login/tenant/oauth2/v2.0/token.
		ParameterService.setParameterValue("solrevex.microsoft_graph.url", base);
		ParameterService.setParameterValue("solrevex.microsoft_login.url", base + "/login");
		repository = new LocalRepository(REPO, dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		// sp names site Team, which the handler knows; other names site Other, which gets 404 and
		// so fails the connection test.
		connection("sp", "Team");
		connection("other", "Other");
		files.put("a/b.csv", "x,y\n1,2\n");
		files.put("a/c.csv", "x\n3\n");
		files.put("a/d.txt", "text");
	}

	@AfterAll
	static void stop() {
		// Undoes start; the URL settings go back to null so later test classes in the same JVM do
		// not call the stopped server.
		RepositoryManager.getInstance(null).removeRepository(repository);
		server.stop(0);
		ParameterService.setParameterValue("solrevex.microsoft_graph.url", null);
		ParameterService.setParameterValue("solrevex.microsoft_login.url", null);
	}

	/** A delegated connection to the site whose token has expired (expiration time 0). */
	static void connection(String name, String site) throws IOException {
		// Written in properties format, hence the escaped colon in basic.url. The stored access
		// token is one the handler refuses and expirationTime 0 lies in the past, so a request
		// only gets through after a refresh with r1, which the token branch answers with the
		// accepted token.
		Files.writeString(dir.resolve("repo/" + name + LocalRepository.CONNECTION_SUFFIX), "type=cloud-sharepoint\n"
				+ "basic.authMethod=delFlow\nbasic.clientId=app\nbasic.clientSecret=s3\nbasic.clientTenantId=tenant\n"
				+ "basic.siteName=" + site + "\nbasic.url=https\\://company.sharepoint.com\nbasic.accessToken=old\n"
				+ "basic.refreshToken=r1\nbasic.expirationTime=0\n");
	}

	/**
	 * Answers by path in a fixed order: the token endpoint, then the bearer check, then site,
	 * drive and list look-ups, then drive items, with 404 itemNotFound when nothing matches. The
	 * bearer check guards each later branch except uploads, and the DELETE and folder branches
	 * only see paths no earlier branch took.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		// Site-scoped drive paths are cut to drive paths, so
		// /v1.0/sites/site1/drives/drv1/root:/a/b.csv:/content and
		// /v1.0/drives/drv1/root:/a/b.csv:/content take the same branch and are logged alike.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v1.0/sites/site1/drives/", "/v1.0/drives/");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(method + " " + path);
		// The part between root:/ and the next colon: root:/a/b.csv:/content gives a/b.csv and
		// root:/tmp/old.txt: gives tmp/old.txt. A path that does not match keeps its whole text,
		// which is no key of files.
		String item = path.replaceFirst("^/v1.0/drives/drv1/root:/+([^:]*):.*", "$1");
		int status = 200;
		String answer;
		if (path.equals("/login/tenant/oauth2/v2.0/token")) {
			// A refresh-token grant with r1 gets a one-hour access token; an authorization-code
			// grant with c1 gets a 60-second token with a refresh token of its own.
			answer = body.contains("refresh_token=r1") ? "{\"access_token\":\"new\",\"expires_in\":3600}"
					: body.contains("code=c1") ? "{\"access_token\":\"fromCode\",\"expires_in\":60,\"refresh_token\":\"r9\"}" : null;
			status = answer == null ? 400 : 200;
		} else if (!"Bearer new".equals(exchange.getRequestHeaders().getFirst("Authorization"))
				&& !path.startsWith("/upload/")) {
			// Any non-upload request lacking the refreshed bearer token is refused with 401
			// InvalidAuthenticationToken; paths under /upload/ skip this check.
			status = 401;
			answer = error("InvalidAuthenticationToken");
		} else if (path.equals(SITE)) {
			answer = "{\"id\":\"site1\"}";
		} else if (path.equals("/v1.0/sites/site1/drives")) {
			answer = "{\"value\":[{\"id\":\"drv1\",\"name\":\"Documents\"}]}";
		} else if (path.equals("/v1.0/sites/site1/lists")) {
			// the look-up by name (with $select) also finds Notes, whose columns come on two pages
			answer = "{\"value\":[{\"id\":\"lst1\",\"name\":\"Tasks\"}"
					+ (String.valueOf(exchange.getRequestURI().getQuery()).contains("select") ? ",{\"id\":\"lst2\",\"name\":\"Notes\"}" : "") + "]}";
		} else if (path.equals("/v1.0/sites/site1/lists/lst2/columns")) {
			// String.valueOf turns a missing query into the text null instead of throwing. The
			// first page gives Title and a nextLink to page=2, the second gives Body, so Body
			// appears only if the nextLink is followed.
			answer = String.valueOf(exchange.getRequestURI().getQuery()).contains("page=2")
					? "{\"value\":[" + column("Body", "\"text\":{\"allowMultipleLines\":true}") + "]}"
					: "{\"value\":[" + column("Title", "\"text\":{\"allowMultipleLines\":false}") + "],\"@odata.nextLink\":\"" + base
							+ "/v1.0/sites/site1/lists/lst2/columns?page=2\"}";
		} else if (path.equals("/v1.0/sites/site1/lists/lst2/items")) {
			answer = "{\"value\":[{\"id\":\"1\",\"fields\":{\"Title\":\"memo\",\"Body\":\"one\\ntwo\"}}]}";
		} else if (path.equals("/v1.0/sites/site1/lists/lst1/columns")) {
			answer = "{\"value\":[" + column("Title", "\"text\":{\"allowMultipleLines\":false}") + ","
					+ column("Due", "\"dateTime\":{}") + "," + column("Points", "\"number\":{}") + ","
					+ column("Done", "\"boolean\":{}") + "]}";
		} else if (path.equals("/v1.0/sites/site1/lists/lst1/items")) {
			// The second item has no Due or Done, so those cells are missing; Points 2.5 and 5
			// make a real-valued column.
			answer = "{\"value\":[{\"id\":\"1\",\"fields\":{\"Title\":\"plan\",\"Due\":\"2024-05-01T10:00:00Z\",\"Points\":2.5,"
					+ "\"Done\":true}},{\"id\":\"2\",\"fields\":{\"Title\":\"ship\",\"Points\":5}}]}";
		} else if (path.equals("/v1.0/drives/drv1/root/children")) {
			answer = children("");
		} else if (path.matches("/v1.0/drives/drv1/items/[^/]*/children")) {
			// For /v1.0/drives/drv1/items/a/children the split gives "", v1.0, drives, drv1,
			// items, a, children, so index 5 is the id a; each '!' in an id turns back into '/'.
			answer = children(path.split("/")[5].replace('!', '/'));
		} else if (path.endsWith(":/content") && files.containsKey(item)) {
			answer = files.get(item);
		} else if (path.endsWith("createUploadSession")) {
			// A session for a path under locked/ closes the exchange with no response, so the
			// client sees a broken connection rather than an HTTP status.
			if (item.startsWith("locked/")) {
				exchange.close();
				return;
			}
			// The upload URL points back at this server under /upload/ plus the item, so the
			// following request lands in the upload branch.
			answer = "{\"uploadUrl\":\"" + base + "/upload/" + item + "\",\"expirationDateTime\":\"2030-01-01T00:00:00Z\"}";
		} else if (path.startsWith("/upload/")) {
			// The body becomes the file: /upload/up/c.txt minus its 8-character prefix /upload/
			// gives the key up/c.txt; 201 comes back with the last path segment as name.
			files.put(path.substring(8), body);
			status = 201;
			answer = "{\"id\":\"up\",\"name\":\"" + path.substring(path.lastIndexOf('/') + 1) + "\"}";
		} else if (path.endsWith("checkout")) {
			// incrementAndGet counts this call first: calls 1 to 4 get 204, call 5 and later get
			// 500.
			status = checkouts.incrementAndGet() < 5 ? 204 : 500;
			answer = "";
		} else if (path.endsWith("checkin")) {
			status = 204;
			answer = "";
		} else if (method.equals("DELETE") && files.remove(item) != null) {
			status = 204;
			answer = "";
		} else if (path.endsWith(":") && files.keySet().stream().anyMatch(f -> f.startsWith(item + "/"))) {
			answer = "{\"id\":\"" + item.replace('/', '!') + "\",\"name\":\"" + item + "\",\"folder\":{}}";
		} else {
			status = 404;
			answer = error("itemNotFound");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", path.endsWith("/content") ? "application/octet-stream" : "application/json");
		// Length -1 tells HttpServer that a 204 response has no body; answer is empty in every 204
		// branch, so the write adds nothing.
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String error(String code) {
		return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + code + "\"}}";
	}

	private static String column(String name, String facet) {
		return "{\"name\":\"" + name + "\",\"displayName\":\"" + name + "\",\"readOnly\":false,\"columnGroup\":\"Custom Columns\","
				+ facet + "}";
	}

	/** The files and folders right below the folder ("" the drive's root). */
	private static String children(String folder) {
		// For "" the prefix is empty and a/b.csv, a/c.csv, a/d.txt all reduce to a, which distinct
		// keeps once and which, being no key, is a folder. For a the prefix is a/ and the three
		// names are files with ids a!b.csv, a!c.csv and a!d.txt.
		String prefix = folder.isEmpty() ? "" : folder + "/";
		return "{\"value\":[" + files.keySet().stream().filter(f -> f.startsWith(prefix))
				.map(f -> f.substring(prefix.length())).map(f -> f.contains("/") ? f.substring(0, f.indexOf('/')) : f).distinct()
				.map(f -> "{\"id\":\"" + (prefix + f).replace('/', '!') + "\",\"name\":\"" + f + "\",\"size\":1,"
						+ "\"lastModifiedDateTime\":\"2024-01-01T00:00:00Z\"," + (files.containsKey(prefix + f) ? "\"file\":{}" : "\"folder\":{}") + "}")
				.collect(Collectors.joining(",")) + "]}";
	}

	/** Runs the operator with the parameters on the stored connection, input 1 at its "file" input if given. */
	static IOContainer run(String key, String inner, String port, IOContainer input, String... parameters) throws Exception {
		// One operator sharepoint:<key> named Op on the stored sp connection; inner goes inside
		// the operator, so loop tests pass their subprocess there, and port is the output wired to
		// result 1, returned at index 0.
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"sharepoint:" + key + "\" name=\"Op\"><parameter key=\"connection_entry\" value=\"//" + REPO
				+ "/sp\"/>");
		// Parameters come as key, value pairs, so their count must be even; file,
		// /Documents/a/b.csv becomes the file parameter.
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key=\"").append(parameters[i]).append("\" value=\"").append(parameters[i + 1]).append("\"/>");
		}
		xml.append(inner).append("</operator>");
		if (input != null) {
			xml.append("<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"file\"/>");
		}
		xml.append("<connect from_op=\"Op\" from_port=\"").append(port).append("\" to_port=\"result 1\"/>");
		return new Process(xml.append("</process></operator></process>").toString()).run(input == null ? new IOContainer() : input);
	}

	@Test
	void readRefreshesTheExpiredTokenAndReadsTheFile() throws Exception {
		IOContainer result = run("read_file", "", "file", null, "file", "/Documents/a/b.csv");
		LazyLoadedBufferedStreamObject file = (LazyLoadedBufferedStreamObject) result.getElementAt(0);
		assertEquals("x,y\n1,2\n", new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8));
		// Only a token refresh can make the Graph requests pass, since the stored token has
		// expired and the handler accepts only the refreshed one.
		assertTrue(requests.contains("POST /login/tenant/oauth2/v2.0/token"));
		assertTrue(requests.contains("GET /v1.0/drives/drv1/root:/a/b.csv:/content"));

		UserError missing = assertThrows(UserError.class, () -> run("read_file", "", "file", null, "file", "/Documents/a/none.csv"));
		assertEquals("The SharePoint item /Documents/a/none.csv does not exist.", missing.getMessage());
	}

	@Test
	void writeUploadsThroughASessionAndChecksIn() throws Exception {
		Path local = Files.writeString(dir.resolve("up.txt"), "uploaded");
		run("write_file", "", "file", new IOContainer(new SimpleFileObject(local.toFile())), "file", "/Documents/up/c.txt",
				"overwrite", "true", "Force Checkin", "true");
		assertEquals("uploaded", files.get("up/c.txt"));
		assertTrue(requests.stream().anyMatch(r -> r.matches("POST .*up/c.txt:/microsoft.graph.checkin")), requests::toString);
	}

	@Test
	void writeRetriesAFailedUploadOnceAfterACheckout() throws Exception {
		Path local = Files.writeString(dir.resolve("lock.txt"), "locked");
		// Reset because the counter is shared; the handler answers checkouts with 204 only while
		// the count stays below 5.
		checkouts.set(0);
		assertThrows(OperatorException.class, () -> run("write_file", "", "file",
				new IOContainer(new SimpleFileObject(local.toFile())), "file", "/Documents/locked/e.txt"));
		// The upload session is cut off on each attempt, and the assertion expects exactly one
		// checkout before the operator fails.
		assertEquals(1, checkouts.get());
	}

	@Test
	void deleteRemovesTheNamedFile() throws Exception {
		files.put("tmp/old.txt", "old");
		run("delete_file", "", "connection", null, "file", "/Documents/tmp/old.txt");
		assertFalse(files.containsKey("tmp/old.txt"));
	}

	@Test
	void deleteTakesTheFileAtItsInputAndOffersFixesWhenTheConnectionIsConnectedToo() throws Exception {
		files.put("tmp/read.txt", "read");
		String entry = "<parameter key=\"connection_entry\" value=\"//" + REPO + "/sp\"/>";
		String xml = "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"sharepoint:read_file\" name=\"Read\">" + entry
				+ "<parameter key=\"file\" value=\"/Documents/tmp/read.txt\"/></operator>"
				+ "<operator class=\"sharepoint:delete_file\" name=\"Delete\">" + entry + "</operator>"
				+ "<connect from_op=\"Read\" from_port=\"file\" to_op=\"Delete\" to_port=\"file\"/>%s</process></operator></process>";
		new Process(String.format(xml, "")).run(new IOContainer());
		assertFalse(files.containsKey("tmp/read.txt"));

		// The second variant wires the connection port as well; it is never run, only checked
		// through its metadata.
		Process both = new Process(String.format(xml,
				"<connect from_op=\"Read\" from_port=\"connection\" to_op=\"Delete\" to_port=\"connection\"/>"));
		Operator delete = both.getOperator("Delete");
		delete.getTransformer().transformMetaData();
		ProcessSetupError error = delete.getErrorList().stream().filter(e -> e.getMessage().contains("not both")).findFirst()
				.orElseThrow();
		assertEquals(2, error.getQuickFixes().size());
		error.getQuickFixes().get(0).apply();
		assertFalse(delete.getInputPorts().getPortByName("connection").isConnected());
		assertTrue(delete.getInputPorts().getPortByName("file").isConnected());
	}

	@Test
	void loopRunsItsSubprocessForEachMatchingFile() throws Exception {
		// The inner subprocess passes each file object to its output, which comes back as a
		// collection; the filter .*\.csv keeps b.csv and c.csv and drops d.txt.
		IOContainer result = run("loop_files", "<process><connect from_port=\"file object\" to_port=\"output\"/></process>",
				"output", null, "folder", "Documents/a", "filter", ".*\\.csv");
		List<String> names = ((IOObjectCollection<?>) result.getElementAt(0)).getObjects().stream()
				.map(o -> ((LazyLoadedBufferedStreamObject) o).getCloudResourceName()).collect(Collectors.toList());
		assertEquals(Arrays.asList("a/b.csv", "a/c.csv"), names);
	}

	@Test
	void listIsReadIntoTypedColumns() throws Exception {
		Table table = ((IOTable) run("read_list", "", "list", null, "list", "/Tasks").getElementAt(0)).getTable();
		assertEquals(Arrays.asList("Title", "Due", "Points", "Done"), table.labels());
		assertEquals(Column.TypeId.DATE_TIME, table.column("Due").type().id());
		assertEquals(Column.TypeId.REAL, table.column("Points").type().id());
		assertEquals(2.5, Readers.numericReader(table.column("Points")).read(), table.toString());
		assertEquals(2, table.height());
		assertTrue(table.toString().contains("2024-05-01T10:00:00Z"), table.toString());

		Operator reader = OperatorService.createOperator(SharePointListReader.class);
		reader.getTransformer().transformMetaData();
		assertEquals(IOTable.class, reader.getOutputPorts().getPortByName("list").getMetaData().getObjectClass());
	}

	@Test
	void listWithColumnsOnTwoPagesIsRead() throws Exception {
		Table table = ((IOTable) run("read_list", "", "list", null, "list", "/Notes").getElementAt(0)).getTable();
		assertEquals(Arrays.asList("Title", "Body"), table.labels());
		assertTrue(table.toString().contains("memo") && table.toString().contains("two"), table.toString());
	}

	@Test
	void loopPassesTheErrorOfItsSubprocess() throws Exception {
		// The filter b\.csv matches one file, so the inner read of a missing file runs once and
		// its UserError comes out of the loop unchanged.
		UserError missing = assertThrows(UserError.class, () -> run("loop_files", "<process><operator class=\"sharepoint:read_file\" "
				+ "name=\"Inner\"><parameter key=\"connection_entry\" value=\"//" + REPO + "/sp\"/><parameter key=\"file\" "
				+ "value=\"/Documents/a/none.csv\"/></operator></process>", "output", null, "folder", "Documents/a", "filter", "b\\.csv"));
		assertEquals("The SharePoint item /Documents/a/none.csv does not exist.", missing.getMessage());
	}

	@Test
	void connectionTestOfTheSiteOnAnotherHostAsksThatHost() throws Exception {
		// The copy differs from sp only in its host, so its site path misses SITE and gets 404.
		Files.writeString(dir.resolve("repo/elsewhere" + LocalRepository.CONNECTION_SUFFIX), Files.readString(dir.resolve("repo/sp"
				+ LocalRepository.CONNECTION_SUFFIX)).replace("company.sharepoint.com", "other.sharepoint.com"));
		assertEquals(TestResult.Type.SUCCESS, test("sp").getType());
		assertEquals(TestResult.Type.FAILURE, test("elsewhere").getType());
	}

	@Test
	void connectionTestFindsTheSiteOrNot() throws Exception {
		assertEquals(TestResult.Type.SUCCESS, test("sp").getType());
		TestResult red = test("other");
		assertEquals(TestResult.Type.FAILURE, red.getType());
	}

	private static TestResult test(String name) throws Exception {
		ConnectionInformation connection = ((ConnectionEntry) new RepositoryLocation("//" + REPO + "/" + name).locateEntry())
				.getConnectionInformation();
		return ConnectionHandlerRegistry.getInstance().getHandler("cloud-sharepoint").test(new TestExecutionContext<>(connection));
	}

	@Test
	void chooserListsDrivesListsAndItems() throws Exception {
		Operator reader = OperatorService.createOperator(SharePointReader.class);
		reader.setParameter("connection_entry", "//" + REPO + "/sp");
		SharepointFileSystemView view = new SharepointFileSystemView(reader);
		view.checkFileSystemAvailability();
		// The root lists drives and lists side by side; Notes is absent because the handler adds
		// it only to look-ups whose query contains select.
		assertEquals("[/Documents, /Tasks]", Arrays.toString(view.getFiles(view.getRootDirectory(), false)));
		File[] drive = view.getFiles(new SharepointFile("/Documents", true), false);
		assertEquals("[/Documents/a]", Arrays.toString(drive));
		assertTrue(drive[0].isDirectory());
		File[] folder = view.getFiles(drive[0], false);
		assertEquals("[/Documents/a/b.csv, /Documents/a/c.csv, /Documents/a/d.txt]", Arrays.toString(folder));
		assertFalse(folder[0].isDirectory());
	}

	@Test
	void windowOpensTheConnectionInItsDialogAndTheOAuthEditorWinsATokenForACode() throws Exception {
		File folder = WindowDriver.newRepositoryFolder("SharePoint");
		assertTrue(folder.mkdirs());
		Files.copy(dir.resolve("repo/sp" + LocalRepository.CONNECTION_SUFFIX), folder.toPath().resolve("sp" + LocalRepository.CONNECTION_SUFFIX));
		MainFrame frame = Launcher.openMainWindow();
		try {
			SwingUtilities.invokeAndWait(frame.getRepositoryTree()::refresh);
			WindowDriver.choose(frame.getRepositoryTree(), "//" + folder.getName() + "/sp", "Open");
			ConnectionEditDialog[] shown = new ConnectionEditDialog[1];
			// waitFor polls until the dialog titled sp is showing; the edit dialog is found
			// through a client property of its root pane keyed by the ConnectionEditDialog class.
			WindowDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && "sp".equals(((JDialog) w).getTitle())) {
						shown[0] = (ConnectionEditDialog) ((JDialog) w).getRootPane().getClientProperty(ConnectionEditDialog.class);
					}
				}
				return shown[0] != null;
			}, "the dialog of the connection");
			ConnectionEditDialog edit = shown[0];
			assertInstanceOf(SharepointConnectionGUI.class, edit.getConnectionGUI());
			SwingUtilities.invokeAndWait(() -> {
				JComboBox<?> flows = WindowDriver.find(edit.getDialog().getContentPane(), JComboBox.class);
				assertEquals("Delegated (user sign-in)", flows.getSelectedItem());
				assertEquals(2, flows.getItemCount());
				// each parameter on its own row: the first one is not hidden under the second
				List<Integer> rows = new ArrayList<>();
				// getLocationOnScreen needs a showing component, which the open dialog gives; the
				// y values of the three labels are compared.
				for (String name : List.of("accessToken", "authMethod", "clientId")) {
					rows.add(label(edit.getDialog().getContentPane(), name).getLocationOnScreen().y);
				}
				assertEquals(3, rows.stream().distinct().count(), rows::toString);
				assertTrue(WindowDriver.button(edit.getDialog().getContentPane(), "Request token") != null);
				edit.getTestButton().doClick();
			});
			WindowDriver.waitFor(() -> "The SharePoint site was found.".equals(edit.getStatus().getText()), "a green test");
			SwingUtilities.invokeAndWait(edit.getDialog()::dispose);
		} finally {
			WindowDriver.close(frame, folder);
		}

		SharepointOauth oauth = new SharepointOauth("app", "s3", "tenant", "", 0, "");
		assertTrue(oauth.startOAuth().startsWith(base + "/login/tenant/oauth2/v2.0/authorize?client_id=app&"), oauth.startOAuth());
		// endOAuth with c1 returns null here, and the handler's code-grant answer fills the token,
		// the refresh token and an expiry 60 seconds ahead, compared in seconds below.
		assertEquals(null, oauth.endOAuth("c1"));
		assertEquals("fromCode", oauth.getToken());
		assertEquals("r9", oauth.getRefreshToken());
		assertTrue(oauth.getExpirationTime() > System.currentTimeMillis() / 1000);
	}

	/**
	 * Depth-first search for the first JLabel with exactly this text, descending into nested
	 * containers; null when none has it.
	 */
	private static JLabel label(Container container, String text) {
		for (Component c : container.getComponents()) {
			JLabel found = c instanceof JLabel && text.equals(((JLabel) c).getText()) ? (JLabel) c
					: c instanceof Container ? label((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
