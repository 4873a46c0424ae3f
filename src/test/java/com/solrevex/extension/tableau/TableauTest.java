/*
 * Runs the Tableau extension against a small HTTP server on loopback that answers like the Tableau
 * REST API. start boots the platform, registers the connection handler and starts that server.
 * answer logs each call in the shared requests list and keeps published data sources in the shared
 * sources map, which later tests read and clear. The upload tests run a process around the
 * uploader operator with a copied sample hyper file and a connection, then check the logged calls
 * and the stored bytes. Other tests write and read hyper files directly, open the connection
 * dialog, and check that the hyper operators cannot be created.
 */
package com.solrevex.extension.tableau;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.tableau.api.BeltUtil;
import com.solrevex.extension.tableau.api.Mapping;
import com.solrevex.extension.tableau.connection.TableauConnectionGuiProvider;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.utils.HyperFileReader;
import com.solrevex.extension.tableau.utils.TableauSuggestions;
import com.solrevex.extension.tableau.webclient.TableauClient;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.Ontology;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.CreateMode;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.Inserter;
import com.tableau.hyperapi.Name;
import com.tableau.hyperapi.SchemaName;
import com.tableau.hyperapi.TableDefinition;
import com.tableau.hyperapi.TableName;
import com.tableau.hyperapi.Telemetry;

/**
 * The Tableau extension. The signature check in the static blocks of the init class and of the hyper, read and delete
 * operators refuses here, so those operators cannot be made: the hyper write runs from behind the check as
 * WriteHyperFile.write runs it (the hyper API stand-in, BeltUtil), reads through HyperFileReader, which ReadHyperFile
 * calls, and the calls of ReadDataSource and DeleteDatasource run on the client. The server jobs run against a small
 * REST server on loopback (sign-in by password or token, sites, projects, data sources: publish, list, download as a
 * packaged extract, delete); the test registers the connection type and its dialog as the refused init would.
 */
class TableauTest {

	/**
	 * Static, so one temporary folder serves the whole class: orders.hyper, codes.hyper,
	 * sales.hyper and the downloaded extract folder all live here.
	 */
	@TempDir
	static Path dir;

	/**
	 * Bound to port 0, so the system picks a free port; endpoint is built from it once the server
	 * runs.
	 */
	private static HttpServer server;
	private static String endpoint;
	/**
	 * Each entry is "METHOD path?query" with the "/api/3.4" prefix removed. Only upload clears it,
	 * so calls made after an upload (suggestions, client calls) are added behind that upload's
	 * calls.
	 */
	private static final List<String> requests = new ArrayList<>();
	/** Published data sources: id -> {name, project id, bytes}. */
	private static final Map<String, Object[]> sources = new LinkedHashMap<>();
	/**
	 * Project id to name. Map.of has no fixed iteration order, so the project suggestions are
	 * compared as a set.
	 */
	private static final Map<String, String> projects = Map.of("p1", "Default", "p2", "Finance");
	/** The Content-Type headers of the last publish request. */
	private static volatile List<String> publishContentTypes = List.of();

	/**
	 * Kept so a test can check that the tableau extension was reported as refused.
	 */
	private static List<Launcher.Extension> extensions;

	@BeforeAll
	static void start() throws Exception {
		extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The handler must be registered before connection() and test() look it up by TYPE.
		ConnectionHandlerRegistry.getInstance().registerHandler(new TableauConnectionHandler());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A context matches by prefix, so every API path under /api/3.4/ reaches answer.
		server.createContext("/api/3.4/", TableauTest::answer);
		server.start();
		endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Dispatches on path and method in a fixed order. Sign-in comes first because it is the only
	 * path served without the auth header. Every other path needs X-Tableau-Auth set to "T", or it
	 * gets a 401 with an empty JSON body. The answer is a JSON object, or raw bytes for a
	 * download.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		// Leaves the leading slash, for example "/sites/s-/datasources".
		String path = exchange.getRequestURI().getPath().substring("/api/3.4".length());
		String query = exchange.getRequestURI().getQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		// For example "GET /sites/s-/projects?filter=name:eq:Finance".
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		boolean signedIn = "T".equals(exchange.getRequestHeaders().getFirst("X-Tableau-Auth"));
		int status = 200;
		Object answer = new JSONObject();
		if (path.equals("/auth/signin")) {
			JSONObject c = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("credentials");
			// Either credential pair is accepted. The site id is "s-" plus the sent contentUrl, so
			// the default site with an empty contentUrl gives "s-", and "sales" gives "s-sales".
			if ("ana".equals(c.optString("name")) && "pw".equals(c.optString("password"))
					|| "tok".equals(c.optString("personalAccessTokenName")) && "sec".equals(c.optString("personalAccessTokenSecret"))) {
				answer = new JSONObject().put("credentials", new JSONObject().put("token", "T")
						.put("site", new JSONObject().put("id", "s-" + c.getJSONObject("site").getString("contentUrl"))));
			} else {
				status = 401;
				// The connection test turns these three fields into "Signin Error: Bad credentials
				// (401001)".
				answer = new JSONObject().put("error", new JSONObject().put("summary", "Signin Error").put("detail", "Bad credentials").put("code", "401001"));
			}
		} else if (!signedIn) {
			status = 401;
		} else if (path.equals("/auth/signout")) {
			status = 204;
		} else if (path.equals("/sites")) {
			// Two sites: the default one with an empty content url, and "sales".
			answer = new JSONObject().put("sites", new JSONObject().put("site", new JSONArray()
					.put(new JSONObject().put("contentUrl", "")).put(new JSONObject().put("contentUrl", "sales"))));
		} else if (path.endsWith("/projects")) {
			JSONArray list = new JSONArray();
			projects.forEach((id, name) -> {
				// With no query, or a query that is not a filter (such as pageSize=250), all
				// projects are listed. A filter keeps only an exact name match, so an unknown name
				// gives an empty list.
				if (query == null || !query.startsWith("filter=") || query.equals("filter=name:eq:" + name)) {
					list.put(new JSONObject().put("id", id).put("name", name));
				}
			});
			answer = new JSONObject().put("projects", new JSONObject().put("project", list));
		} else if (path.endsWith("/datasources") && method.equals("POST")) {
			// All Content-Type values are kept, so a test can check that only one was sent.
			publishContentTypes = exchange.getRequestHeaders().get("Content-Type");
			// ISO-8859-1 maps each byte to exactly one char and back, so the binary file part
			// survives the trip through a String.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
			// Splitting on "--" plus the boundary gives the preamble at index 0, the JSON request
			// part at 1, the file part at 2 and the closing "--" after it.
			String[] parts = text.split("--" + boundary);
			// A part's body starts after the first blank line; adding 4 skips the "\r\n\r\n"
			// itself.
			JSONObject payload = new JSONObject(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim()).getJSONObject("datasource");
			// The two chars dropped at the end are the CRLF that comes before the next delimiter.
			byte[] file = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4, parts[2].length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			JSONObject project = payload.optJSONObject("project");
			// Ids count up from the map size, so the first publish is "d1". A payload without a
			// project goes to "p1".
			sources.put("d" + (sources.size() + 1), new Object[] {payload.getString("name"), project == null ? "p1" : project.getString("id"), file});
		} else if (path.endsWith("/datasources")) {
			JSONArray list = new JSONArray();
			sources.forEach((id, s) -> {
				if (query == null || !query.startsWith("filter=") || query.equals("filter=name:eq:" + s[0])) {
					list.put(new JSONObject().put("id", id).put("name", s[0]).put("project", new JSONObject().put("id", s[1])));
				}
			});
			answer = new JSONObject().put("datasources", new JSONObject().put("datasource", list));
		} else if (path.endsWith("/content")) {
			// "/sites/s-/datasources/d1/content" splits into "", "sites", "s-", "datasources",
			// "d1", "content", so index 4 is the data source id.
			Object[] source = sources.get(path.split("/")[4]);
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				// putNextEntry closes the previous entry, so the .tds entry stays empty and the
				// published bytes go into the hyper entry under Data/Extracts.
				zip.putNextEntry(new ZipEntry(source[0] + ".tds"));
				zip.putNextEntry(new ZipEntry("Data/Extracts/" + source[0] + ".hyper"));
				zip.write((byte[]) source[2]);
			}
			answer = zipped.toByteArray();
		} else if (method.equals("DELETE")) {
			// The id again sits at index 4. The status is 204 if the source existed and 404 if it
			// did not.
			status = sources.remove(path.split("/")[4]) == null ? 404 : 204;
		} else {
			status = 404;
		}
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body, which a 204 needs.
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (status != 204) {
				out.write(bytes);
			}
		}
	}

	/** A tableau:server connection to the loopback server with the values given (key, value, ...). */
	private static ConnectionInformation connection(String... values) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		parameters.add(ParameterUtility.getCPBuilder("endpoint").withValue(endpoint).build());
		for (int i = 0; i < values.length; i += 2) {
			parameters.add(ParameterUtility.getCPBuilder(values[i]).withValue(values[i + 1]).build());
		}
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("server", TableauConnectionHandler.TYPE)
				.withKeys("basic", parameters).build()).build();
	}

	/**
	 * Calls the test of the handler registered in start, the same one the connection dialog uses.
	 */
	private static TestResult test(ConnectionInformation connection) {
		return ConnectionHandlerRegistry.getInstance().getHandler(TableauConnectionHandler.TYPE).test(new TestExecutionContext<>(connection));
	}

	@Test
	void theConnectionTestSignsInByPasswordOrTokenAndShowsARejection() {
		TestResult password = test(connection("authentication-method", "username-password", "user", "ana", "secret", "pw"));
		assertEquals(TestResult.Type.SUCCESS, password.getType());
		// Token sign-in on the "sales" site, which the server answers with site id "s-sales".
		TestResult token = test(connection("authentication-method", "personal-access-token", "token-name", "tok", "token-secret", "sec",
				"contenturl", "sales"));
		assertEquals(TestResult.Type.SUCCESS, token.getType());
		// A wrong secret gets the server's 401 error body, which must come back as a FAILURE
		// carrying that body's text.
		TestResult wrong = test(connection("authentication-method", "username-password", "user", "ana", "secret", "no"));
		assertEquals(TestResult.Type.FAILURE, wrong.getType());
		assertEquals("tableau.server.test.failure", wrong.getMessageKey());
		assertEquals(List.of("Signin Error: Bad credentials (401001)"), wrong.getArguments());
	}

	/**
	 * Copies the bundled sample each call and replaces any earlier copy, so every upload sends the
	 * same bytes. The name orders.hyper is why the published source is named "orders".
	 */
	private static Path hyperFile() throws IOException {
		Path file = dir.resolve("orders.hyper");
		try (var in = TableauTest.class.getResourceAsStream("/com/solrevex/extension/tableau/tableau_samples/tableau_sample.hyper")) {
			Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/**
	 * Wires the process inputs to the uploader's file and connection ports and runs it with the
	 * sample file and a password connection. requests is cleared just before the run, so it holds
	 * only this run's calls. The operator is returned so the suggestions can use its connection.
	 */
	private static Operator upload(String project, String mode) throws Exception {
		Process process = new Process();
		Operator uploader = OperatorService.createOperator("tableau:tableau_uploader");
		uploader.setParameter("project_name", project);
		uploader.setParameter("mode", mode);
		process.getRootOperator().getSubprocess(0).addOperator(uploader);
		process.getRootOperator().getProcessInput(1).connectTo(uploader.getInputPorts().getPortByName("file"));
		process.getRootOperator().getProcessInput(2).connectTo(uploader.getInputPorts().getPortByName("connection"));
		requests.clear();
		process.run(new IOContainer(new SimpleFileObject(hyperFile().toFile()),
				new ConnectionInformationContainerIOObject(connection("user", "ana", "secret", "pw"))));
		return uploader;
	}

	@Test
	void theUploadReachesTheChosenProjectAndIsReadAndDeletedAgain() throws Exception {
		Operator uploader = upload("Finance", "create");
		// The order shows the calls the uploader makes: sign in, look up the project by name,
		// publish in create mode (overwrite and append both false), sign out.
		assertEquals(List.of("POST /auth/signin", "GET /sites/s-/projects?filter=name:eq:Finance",
				"POST /sites/s-/datasources?datasourceType=hyper&overwrite=false&append=false", "POST /auth/signout"), requests);
		// Takes the first stored source, which is the one this upload made if sources was empty
		// beforehand.
		Object[] published = sources.values().iterator().next();
		assertEquals("orders", published[0]);
		assertEquals("p2", published[1]);
		// Byte equality shows that both the multipart encoding and the server's parsing kept the
		// binary file intact.
		assertTrue(Arrays.equals(Files.readAllBytes(hyperFile()), (byte[]) published[2]));
		// the suggestions, asked on the operator holding its connection: sites, projects of a chosen site, data sources
		assertEquals(List.of("", "sales"), new TableauSuggestions.ContentUrlSuggestions().getSuggestions(uploader, null));
		// With site "sales" chosen, the projects are asked for under site id "s-sales" with a page
		// size of 250.
		uploader.setParameter("site_id", "sales");
		assertEquals(Set.of("Default", "Finance"), Set.copyOf(new TableauSuggestions.ProjectSuggestions().getSuggestions(uploader, null)));
		assertTrue(requests.contains("GET /sites/s-sales/projects?pageSize=250"), requests.toString());
		uploader.setParameter("project_name", "Finance");
		assertEquals(List.of("orders"), new TableauSuggestions.DataSourceNameSuggestions().getSuggestions(uploader, null));
		// The name filter returns no project, which must surface as this OperatorException
		// message.
		OperatorException unknown = assertThrows(OperatorException.class, () -> upload("Nowhere", "create"));
		assertEquals("The Tableau server request failed: Failed to look up project 'Nowhere'", unknown.getMessage());

		// what ReadDataSource does from behind its check: download the packaged extract, find the hyper file, read it
		TableauClient client = new TableauClient(endpoint);
		// The keys carry the "basic." group prefix that the connection parameters use.
		client.signIn(TableauConnectionHandler.lookupCredentials(Map.of("basic.user", "ana", "basic.secret", "pw")));
		String id = client.fetchDataSourceId("orders");
		// Downloads the zipped content into dir; locateHyperfile then finds the extract under
		// Tableautemp_hyper_file.
		client.downloadHyperFile(id, dir);
		Path extract = client.locateHyperfile(dir);
		assertEquals(dir.resolve("Tableautemp_hyper_file/Data/Extracts/orders.hyper"), extract);
		// The sample file keeps its data in the table Extract of the schema Extract; it has three
		// rows, and row 1's city is Porto.
		ExampleSet read = HyperFileReader.readHyperFile(extract, "Extract", "Extract");
		assertEquals(3, read.size());
		assertEquals("Porto", read.getExample(1).getValueAsString(read.getAttributes().get("city")));

		// and DeleteDatasource: the delete of the data source found by its name
		client.deletedDataSource(client.fetchDataSourceId("orders"));
		assertTrue(requests.contains("DELETE /sites/s-/datasources/" + id), requests.toString());
		assertEquals("", client.fetchDataSourceId("orders"));
		client.signOut();
	}

	@Test
	void thePublishRequestCarriesOnlyItsMultipartContentType() throws Exception {
		upload("Default", "create");
		List<String> types = publishContentTypes;
		// Cleared right after the types are read, so this publish does not stay in sources.
		sources.clear();
		assertEquals(1, types.size(), types.toString());
		assertTrue(types.get(0).startsWith("multipart/mixed; boundary="), types.toString());
	}

	/**
	 * Depth first, each component before its children, so nested panels are searched as well.
	 */
	private static <T> List<T> find(java.awt.Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (java.awt.Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof java.awt.Container) {
				found.addAll(find((java.awt.Container) c, type));
			}
		}
		return found;
	}

	@Test
	void theDialogOpensAndTheMethodChoiceSwitchesBetweenPasswordAndTokenFields() throws Exception {
		// what initGui registers
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new TableauConnectionGuiProvider(), TableauConnectionHandler.TYPE);
		ConnectionInformation fresh = ConnectionHandlerRegistry.getInstance().getHandler(TableauConnectionHandler.TYPE)
				.createNewConnectionInformation("new");
		AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(TableauConnectionHandler.TYPE).edit(null, fresh,
				new RepositoryLocation("//Local Repository/new"), true);
		JDialog[] dialog = new JDialog[1];
		// The dialog is created and shown on the event thread; invokeAndWait returns only once it
		// is visible.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = gui.createDialog();
			dialog[0].setVisible(true);
		});
		try {
			ConnectionModel model = gui.getConnectionModel();
			// On a new connection, the user field is enabled and the token fields are disabled.
			assertTrue(model.getParameter("basic", "user").isEnabled());
			assertFalse(model.getParameter("basic", "token-name").isEnabled());
			@SuppressWarnings("unchecked")
			JComboBox<String> method = find(dialog[0].getContentPane(), JComboBox.class).get(0);
			SwingUtilities.invokeAndWait(() -> method.setSelectedIndex(1));
			assertEquals("personal-access-token", model.getParameter("basic", "authentication-method").getValue());
			assertFalse(model.getParameter("basic", "user").isEnabled());
			assertTrue(model.getParameter("basic", "token-name").isEnabled());
			assertTrue(model.getParameter("basic", "token-secret").isEnabled());
		} finally {
			// Disposed on the event thread even when an assertion fails, so no window stays open.
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}

	@Test
	void startReportsTheRefusedCheckAndTheHyperOperatorsCannotBeMade() {
		// The launcher's result must list the tableau extension as refused.
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("tableau") && e.isRefused()));
		for (String key : List.of("tableau:write_hyper_file", "tableau:read_hyper_file", "tableau:read_data_source",
				"tableau:delete_datasource", "tableau:tableau_writer")) {
			// the operator's static block runs the init class's check, which refused when the start loaded it
			Throwable error = assertThrows(Throwable.class, () -> OperatorService.createOperator(key));
			StringBuilder chain = new StringBuilder();
			// Walks the cause chain, because the init class's name may appear only in an inner
			// cause.
			for (Throwable t = error; t != null; t = t.getCause()) {
				chain.append(t).append('\n');
			}
			assertTrue(chain.toString().contains(PluginInitTableau.class.getName()), chain.toString());
		}
	}

	@Test
	void aColumnOfAnotherTypeReadsAsNominalValues() throws Exception {
		// a stand-in database in its text form, with a varchar column
		Path file = dir.resolve("codes.hyper");
		java.util.HexFormat hex = java.util.HexFormat.of();
		// The file is in a text form that HyperFileReader reads: a header, the schema, the table,
		// one nullable VARCHAR column, then rows. Each row value is its UTF-8 bytes in hex, and
		// "-" marks null.
		Files.write(file, List.of("hyper stand-in database 1", "schema\tExtract", "table\tExtract\tcodes",
				"column\tcode\tVARCHAR\tNULLABLE\t-\t-", "row\t" + hex.formatHex("A1".getBytes(StandardCharsets.UTF_8)), "row\t-",
				"row\t" + hex.formatHex("B2".getBytes(StandardCharsets.UTF_8))));
		ExampleSet read = HyperFileReader.readHyperFile(file, "Extract", "codes");
		Attribute code = read.getAttributes().get("code");
		// A VARCHAR column becomes a polynominal attribute, and the null row reads as a missing
		// value (NaN).
		assertEquals(Ontology.POLYNOMINAL, code.getValueType());
		assertEquals("A1", read.getExample(0).getValueAsString(code));
		assertTrue(Double.isNaN(read.getExample(1).getValue(code)));
		assertEquals("B2", read.getExample(2).getValueAsString(code));
	}

	/** What WriteHyperFile.write does with the file, schema and table it worked out. */
	private static void write(ExampleSet data, Path file, String schema, String table, boolean append) throws Exception {
		Table rmTable = BeltConverter.convert(data, null).getTable();
		List<TableDefinition.Column> columns = new ArrayList<>();
		for (int i = 0; i < rmTable.width(); i++) {
			columns.add(new TableDefinition.Column(new Name(rmTable.label(i)), Mapping.getTableauSqlType(rmTable.column(i).type().id())));
		}
		TableDefinition definition = new TableDefinition(new TableName(schema, table), columns);
		Path workspace = DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer");
		try (HyperProcess process = new HyperProcess(workspace, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", Map.of());
				Connection connection = new Connection(process.getEndpoint(), file.toString(),
						append ? CreateMode.CREATE_IF_NOT_EXISTS : CreateMode.CREATE_AND_REPLACE)) {
			// The schema must exist before the catalog can create a table in it.
			connection.executeCommand("CREATE SCHEMA IF NOT EXISTS " + new SchemaName(schema));
			if (!append || !connection.getCatalog().hasTable(new TableName(new SchemaName(schema), table))) {
				connection.getCatalog().createTable(definition);
			}
			try (Inserter inserter = new Inserter(connection, definition)) {
				BeltUtil.toTableauData(rmTable, inserter);
				inserter.execute();
			}
		}
	}

	/**
	 * Builds three rows over five attribute types, with missing values spread across them. offset
	 * shifts row 0's real value and row 1's integer, so data(10) differs from data(0): 11.5 and
	 * -13. 1_600_000_000_123 is a date time in milliseconds, 3_723_456 ms is 1 h 2 min 3.456 s,
	 * and 86_400_000 is one day. The nominal values hold a space and quotes.
	 */
	private static ExampleSet data(double offset) {
		List<Attribute> attributes = List.of(AttributeFactory.createAttribute("real", Ontology.REAL),
				AttributeFactory.createAttribute("integer", Ontology.INTEGER),
				AttributeFactory.createAttribute("when", Ontology.DATE_TIME),
				AttributeFactory.createAttribute("time", Ontology.TIME),
				AttributeFactory.createAttribute("name", Ontology.NOMINAL));
		var builder = ExampleSets.from(attributes);
		// mapString adds the string to this call's fresh attribute mapping and returns its index,
		// stored as the cell's double.
		builder.addRow(new double[] {1.5 + offset, 7, 1_600_000_000_123d, 3_723_456, attributes.get(4).getMapping().mapString("a b")});
		builder.addRow(new double[] {Double.NaN, -3 - offset, Double.NaN, 0, attributes.get(4).getMapping().mapString("\"q\"")});
		builder.addRow(new double[] {-0.25, Double.NaN, 86_400_000, Double.NaN, Double.NaN});
		return builder.build();
	}

	@Test
	void anExampleSetWrittenThenAppendedReadsBackWithItsValuesAndTypes() throws Exception {
		// The second write appends to the same table, so the read should show six rows in write
		// order.
		Path file = dir.resolve("sales.hyper");
		write(data(0), file, "Extract", "sales", false);
		write(data(10), file, "Extract", "sales", true);

		ExampleSet read = HyperFileReader.readHyperFile(file, "Extract", "sales");
		assertEquals(6, read.size());
		List<Integer> types = new ArrayList<>();
		read.getAttributes().forEach(a -> types.add(a.getValueType()));
		assertEquals(List.of(Ontology.REAL, Ontology.INTEGER, Ontology.DATE_TIME, Ontology.TIME, Ontology.NOMINAL), types);
		ExampleSet expected = data(0);
		ExampleSet appended = data(10);
		for (int row = 0; row < 6; row++) {
			// Rows 0 to 2 come from data(0) and rows 3 to 5 from data(10). For example, row 4 maps
			// to appended row 1, whose integer is -13.
			ExampleSet source = row < 3 ? expected : appended;
			int r = row % 3;
			int column = 0;
			for (Attribute a : read.getAttributes()) {
				Attribute original = source.getAttributes().get(a.getName());
				double want = source.getExample(r).getValue(original);
				double got = read.getExample(row).getValue(a);
				// Nominal indexes can differ between the written and the read mapping, so the
				// strings are compared, with null for missing values.
				if (a.isNominal()) {
					assertEquals(Double.isNaN(want) ? null : original.getMapping().mapIndex((int) want),
							Double.isNaN(got) ? null : a.getMapping().mapIndex((int) got), a.getName() + " " + row);
				} else {
					// A delta of 0 demands exact equality. JUnit counts NaN as equal to NaN here,
					// so missing values must stay missing.
					assertEquals(want, got, 0, a.getName() + " " + row);
				}
				column++;
			}
			// Confirms that each read row has all five attributes.
			assertEquals(5, column);
		}
	}
}
