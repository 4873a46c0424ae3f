/*
 * Runs the extension's server-backed operators and connection classes against an in-process HTTP
 * server on a loopback port the OS picks. One static handler records each request in a shared list
 * and answers fixed JSON or HTML. The reply depends on the path and on the repository or table
 * named in the query string, so tests can check what was sent and also steer what comes back.
 * Setup registers the connection configurator, writes a configurables file that points the "local"
 * connection at the server, and sets the system property the table search reads its URL from;
 * teardown undoes the property and the file and stops the server. Tests that index into the shared
 * request list clear it first, because every test talks to the same server.
 */
package com.solrevex.extension.datasearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.BreakpointListener;
import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.operator.GoogleTableSearchOperator;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurator;
import com.solrevex.extension.datasearch.tableupload.ReliableBulkUploader;
import com.solrevex.extension.datasearch.tableupload.RepositoryCollectionProvider;
import com.solrevex.extension.datasearch.tableupload.UploadStatus;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorService;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;
import com.sun.net.httpserver.HttpServer;

/**
 * The Data Search server jobs against a Data Search server on loopback (repositories, the table search and the
 * tables it fetches, bulk upload status), with the connection its refused init would have registered, and the table
 * search page read from loopback.
 */
class DataSearchServerTest {

	/**
	 * Shared by all tests; its bound port is read back through address().
	 */
	private static HttpServer server;
	private static File configurables;
	/**
	 * Each entry is the method, a space and the full URI with query, then a space and the body
	 * only when the body is non-empty, e.g. "POST /search_tables?repository=cities {...}".
	 */
	private static final List<String> requests = new ArrayList<>();
	/**
	 * Counts status requests; the pre-increment in the handler makes the first poll see 1 and
	 * answer PROCESSING, and every later poll see 2 or more and answer "Upload Successful", so a
	 * test must reset it to 0 first.
	 */
	private static int statusPolls;

	/**
	 * One related table: cities_a maps its country and population columns to the target schema
	 * with confidences, and its instance 2 corresponds to query instance 1; the handler uses it as
	 * a search-and-replace anchor, so it must stay an exact substring of SEARCH.
	 */
	private static final String RELATED = "{\"tableName\":\"cities_a\","
			+ "\"tableSchema2TargetSchema\":{\"country\":{\"matching\":\"country\",\"confidence\":0.9},\"population\":{\"matching\":\"population\",\"confidence\":0.8}},"
			+ "\"instancesCorrespondences2QueryTable\":{\"2\":{\"matching\":\"1\",\"confidence\":1.0}}}";

	/**
	 * The default search reply: the query table's country and capital map to themselves and
	 * population is the one extension attribute.
	 */
	private static final String SEARCH = "{\"targetSchema\":[\"country\",\"capital\",\"population\"],"
			+ "\"dataTypes\":{\"country\":\"string\",\"capital\":\"string\",\"population\":\"numeric\"},"
			+ "\"queryTable2TargetSchema\":{\"country\":\"country\",\"capital\":\"capital\"},"
			+ "\"extensionAttributes2TargetSchema\":{\"population\":\"population\"},"
			+ "\"relatedTables\":[" + RELATED + "]}";

	/**
	 * The relation is column-major: each inner array is one column whose first cell is its header,
	 * which is what hasHeader with headerRowIndex 0 describes.
	 */
	private static final String TABLE = "{\"hasHeader\":true,\"headerRowIndex\":\"0\",\"hasKeyColumn\":true,\"keyColumnIndex\":\"0\","
			+ "\"dataTypes\":{\"country\":\"string\",\"population\":\"numeric\"},\"metaData\":{\"coverage\":0.5,\"ratio\":1.0,\"trust\":0.7},"
			+ "\"relation\":[[\"country\",\"France\",\"Germany\"],[\"population\",\"67\",\"83\"]]}";

	@BeforeAll
	static void start() throws Exception {
		// Starts the application before any operator, configuration or repository call; the first
		// test calls it again to get the extension list it returns.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Port 0 makes the OS choose a free port, and backlog 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is read in full before replying so that it can be recorded alongside the
			// URI.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
			switch (path) {
			case "/fetch_repos" -> LoopbackServers.send(exchange, 200, "{\"repositoryNames\":[\"cities\",\"rivers\"]}");
			// the repository "fusion" finds a second table, cities_b, in which Germany has 80
			// the repository "renamed" maps the query table's country to nation and leaves its capital unmapped
			case "/search_tables" -> LoopbackServers.send(exchange, 200, exchange.getRequestURI().getQuery().contains("repository=fusion")
					? SEARCH.replace(RELATED, RELATED + "," + RELATED.replace("cities_a", "cities_b"))
					: exchange.getRequestURI().getQuery().contains("repository=renamed")
							? SEARCH.replace("{\"country\":\"country\",\"capital\":\"capital\"}", "{\"country\":\"nation\"}") : SEARCH);
			// the repository "unnamed" fetches its table without a header row, "blank" with an empty header cell
			case "/fetch_table" -> LoopbackServers.send(exchange, 200,
					exchange.getRequestURI().getQuery().contains("table=cities_b") ? TABLE.replace("83", "80")
							: exchange.getRequestURI().getQuery().contains("repository=unnamed")
									? TABLE.replace("\"hasHeader\":true", "\"hasHeader\":false").replace("[\"country\",", "[").replace("[\"population\",", "[")
									: exchange.getRequestURI().getQuery().contains("repository=blank") ? TABLE.replace("[\"population\",", "[\"\",") : TABLE);
			// The message "abc123" is the upload id the uploader must have been given; an uploader
			// built with another id ends in error.
			case "/upload_tables" -> LoopbackServers.send(exchange, 200, "{\"message\":\"abc123\",\"status\":\"ACCEPTED\"}");
			case "/upload_tables_status" -> LoopbackServers.send(exchange, 200, ++statusPolls < 2 ? "PROCESSING" : "Upload Successful");
			// The page holds three redirect links that carry a url parameter, two of them to the
			// same target, and one help link without a url.
			case "/tables" -> LoopbackServers.send(exchange, 200, "<html><head><title>Tables about rivers</title></head><body>"
					+ "<a href=\"/r?x=1&url=http://a.example/rivers&source=web\">A</a><a href=\"/r?x=2&url=http://b.example/t&source=web\">B</a>"
					+ "<a href=\"/r?x=3&url=http://a.example/rivers&source=web\">A again</a><a href=\"/help\">Help</a></body></html>");
			// Unknown paths get 404 with an empty body.
			default -> LoopbackServers.send(exchange, 404, "");
			}
		});
		// Started only after the context is in place, so no request can arrive unhandled.
		server.start();
		// what the refused init would have registered
		ConfigurationManager.getInstance().register(new DataSearchConnectionConfigurator());
		// The keys are written as datasearch_instance.local.*, which is what the lookup by type
		// "datasearch_instance" and name "local" in connection() finds; the url carries no scheme
		// because the protocol is a separate key.
		configurables = new File(FileSystemService.getUserSolreVexDir(), ConfigurationManager.CONFIGURABLES_FILE);
		configurables.getParentFile().mkdirs();
		Files.writeString(configurables.toPath(), "datasearch_instance.local.url = " + address() + "\n"
				+ "datasearch_instance.local.Protocol = http\ndatasearch_instance.local.Connection_timeout = 5000\n"
				+ "datasearch_instance.local.Read_timeout = 5000\n");
		System.setProperty(GoogleTableSearchOperator.PROPERTY_TABLE_SEARCH_URL, "http://" + address() + "tables");
	}

	@AfterAll
	static void stop() {
		System.clearProperty(GoogleTableSearchOperator.PROPERTY_TABLE_SEARCH_URL);
		configurables.delete();
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private static String address() {
		// The trailing slash lets callers append paths directly.
		return "127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static DataSearchConnectionConfigurable connection() throws Exception {
		// Returns the connection that the configurables file written in start() describes.
		return (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", "local", null);
	}

	@Test
	void initIsRefusedAndSoAreTheOperatorsCheckingInTheirOwnClass() throws Exception {
		// The launcher returns its extension list; the one with id data_search must report its
		// init as refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("data_search")).findFirst().orElseThrow().isRefused());
		// Each of these operators must still fail to be created, since they check for the
		// extension within their own class.
		for (String key : List.of("unconstrained_search", "correlation_based_search", "data_table_upload", "data_tables_upload",
				"create_repository")) {
			assertThrows(OperatorCreationException.class, () -> OperatorService.createOperator("data_search:" + key), key);
		}
	}

	/** Adds to the process a search on the server for the query table at its input. */
	private static Operator search(Process process) throws Exception {
		// The repository "cities" gets the unmodified SEARCH and TABLE replies.
		return search(process, "cities");
	}

	private static Operator search(Process process, String repository) throws Exception {
		Operator search = OperatorService.createOperator("data_search:data_search");
		search.setParameter("data search connection", "local");
		search.setParameter("repository", repository);
		search.setParameter("subject id", "country");
		search.setParameter("additional attribute", "population");
		process.getRootOperator().getSubprocess(0).addOperator(search);
		// The query table passed to process.run reaches the search's "example set" input through
		// the root's process input at index 1.
		process.getRootOperator().getProcessInput(1).connectTo(search.getInputPorts().getPortByName("example set"));
		return search;
	}

	@Test
	void dataSearchFetchesTheTablesTheServerFinds() throws Exception {
		Process process = new Process();
		Operator search = search(process);
		search.getOutputPorts().getPortByName("collection of data search example sets").connectTo(process.getRootOperator().getProcessResult(1));
		search.getOutputPorts().getPortByName("schema level correspondences").connectTo(process.getRootOperator().getProcessResult(2));
		search.getOutputPorts().getPortByName("instance level correspondences").connectTo(process.getRootOperator().getProcessResult(3));
		// Cleared so that index 0 is the search POST and index 1 the first table fetch of this
		// run.
		requests.clear();
		IOContainer out = process.run(new IOContainer(DataSearchLocalTest.query()));

		// "POST " is five characters, so the first space from index 5 on is the one between URI
		// and body, and the substring keeps only method and URI.
		assertEquals("POST /search_tables?repository=cities", requests.get(0).substring(0, requests.get(0).indexOf(' ', 5)));
		assertTrue(requests.get(0).contains("\"extensionAttributes\":[\"population\"]"), requests.get(0));
		assertTrue(requests.get(1).startsWith("GET /fetch_table?repository=cities&table=cities_a"), requests.get(1));
		DataSearchOperatorCollection tables = (DataSearchOperatorCollection) out.getElementAt(0);
		ExampleSet table = (ExampleSet) tables.getObjects().get(0);
		// the key column takes the subject role
		assertEquals(List.of("population,country", "67,France", "83,Germany"), DataSearchLocalTest.rows(table));
		// The extended attributes come from the "additional attribute" parameter set in search().
		assertEquals(List.of("population"), tables.getListOfExtendedAttributes());
		// With one found table, the average coverage equals that table's metaData coverage of 0.5.
		assertEquals(0.5, tables.getCoverageAvg());
		assertEquals(List.of("table,attribute,targetSchema,confidence", "cities_a,country,country,0.9", "cities_a,population,population,0.8"),
				DataSearchLocalTest.rows(out.getElementAt(1)));
		// Instance "2" of cities_a is its row France-Germany index 2 of each column counting the
		// header as 0, i.e. Germany with 83, matched to query instance 1 with confidence 1.0.
		assertEquals(List.of("table,instance,content,instanceFromTargetSchema,confidence", "cities_a,2,population=83,country=Germany,1,1"),
				DataSearchLocalTest.rows(out.getElementAt(2)));
	}

	@Test
	void aFetchedTableWithoutAHeaderOrWithAnEmptyHeaderCellNamesItsColumnsByPosition() throws Exception {
		// "unnamed" drops the header cells and sets hasHeader false; "blank" replaces the
		// population header with an empty string.
		for (String repository : List.of("unnamed", "blank")) {
			Process process = new Process();
			Operator search = search(process, repository);
			search.getOutputPorts().getPortByName("collection of data search example sets").connectTo(process.getRootOperator().getProcessResult(1));
			DataSearchOperatorCollection tables = (DataSearchOperatorCollection) process.run(new IOContainer(DataSearchLocalTest.query())).getElementAt(0);
			// a column without a header cell has no type and is nominal
			assertEquals(repository.equals("unnamed") ? List.of("att2,att1", "67,France", "83,Germany") : List.of("att2,country", "67,France", "83,Germany"),
					DataSearchLocalTest.rows((IOObject) tables.getObjects().get(0)), repository);
		}
	}

	@Test
	void theQueryTableTakesTheTargetSchemasNamesAndEveryAdditionalAttribute() throws Exception {
		Process process = new Process();
		Operator search = search(process, "renamed");
		// Two additional attributes are asked for, though the server maps only population.
		search.setParameter("additional attribute", ParameterTypeEnumeration.transformEnumeration2String(List.of("population", "area")));
		search.getOutputPorts().getPortByName("collection of data search example sets").connectTo(process.getRootOperator().getProcessResult(1));
		DataSearchOperatorCollection tables = (DataSearchOperatorCollection) process.run(new IOContainer(DataSearchLocalTest.query())).getElementAt(0);
		assertEquals(List.of("population", "area"), tables.getListOfExtendedAttributes());
		// The "renamed" reply still lists the single related table cities_a.
		assertEquals(1, tables.getObjects().size());
		// The target schema renames the query table's country to nation, and population has no
		// value in any query row, shown as "?".
		assertEquals(List.of("capital,nation,population", "Berlin,Germany,?", "Paris,France,?", "Rome,Italy,?"),
				DataSearchLocalTest.rows(tables.getTargetSchema()));
	}

	@Test
	void manualRefinementsSaveTheStoppedProcess(@TempDir Path dir) throws Exception {
		// the stop handling tells the main window that the process was saved
		MainFrame frame = Launcher.openMainWindow();
		// A local repository in the temp dir holds the process location //data_search_test/search;
		// an empty process is written there first so the later read can tell that the stop
		// handling saved this one.
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("data_search_test", dir.toFile()));
		Files.writeString(dir.resolve("search.rmp"), new Process().getXML());
		Process process = new Process();
		process.setProcessLocation(new RepositoryProcessLocation(new RepositoryLocation("//data_search_test/search")));
		Operator search = search(process);
		search.setParameter("apply manual refinements", "true");
		search.getOutputPorts().getPortByName("collection of data search example sets").connectTo(process.getRootOperator().getProcessResult(1));
		process.run(new IOContainer(DataSearchLocalTest.query()));
		// Disposed on the event dispatch thread before the assertions.
		SwingUtilities.invokeAndWait(frame::dispose);
		// the run set the breakpoint after the search; when it stopped, the listener took it away and saved the process
		assertFalse(search.hasBreakpoint(BreakpointListener.BREAKPOINT_AFTER));
		assertTrue(Files.readString(dir.resolve("search.rmp")).contains("data_search:data_search"));
	}

	@Test
	void foundTablesTranslateAndFuseIntoTheQueryTable() throws Exception {
		// the found table's second corresponding column (population) is translated too
		assertEquals(List.of("capital,country,population", "Berlin,Germany,83", "Paris,France,?", "Rome,Italy,?"), fuse("cities", "Trust"));
	}

	@Test
	void theChosenPolicyFusesItsAttribute() throws Exception {
		// Germany has 83 in cities_a and 80 in cities_b
		assertEquals("Berlin,Germany,80", fuse("fusion", "Min").get(1));
		// Min keeps the lower of 83 and 80; Average gives (83 + 80) / 2 = 81.5.
		assertEquals("Berlin,Germany,81.5", fuse("fusion", "Average").get(1));
	}

	/** The tables found in the repository, translated and fused with the policy for population: capital, country, population. */
	private static List<String> fuse(String repository, String policy) throws Exception {
		Process process = new Process();
		Operator search = search(process, repository);
		Operator translate = OperatorService.createOperator("data_search:translate");
		Operator fuse = OperatorService.createOperator("data_search:fuse");
		// The policy list holds one (attribute, policy) pair, which applies the chosen policy to
		// population.
		fuse.setParameter("fusion policy", ParameterTypeList.transformList2String(List.<String[]> of(new String[] { "population", policy })));
		process.getRootOperator().getSubprocess(0).addOperator(translate);
		process.getRootOperator().getSubprocess(0).addOperator(fuse);
		// Each of the search's three outputs feeds the translate input of the same name.
		for (String port : List.of("collection of data search example sets", "schema level correspondences", "instance level correspondences")) {
			search.getOutputPorts().getPortByName(port).connectTo(translate.getInputPorts().getPortByName(port));
		}
		// Translate's outputs have their own names; the fuse inputs match them one to one.
		for (String port : List.of("collection of translated example sets", "instance level correspondences", "target schema")) {
			translate.getOutputPorts().getPortByName(port).connectTo(fuse.getInputPorts().getPortByName(port));
		}
		fuse.getOutputPorts().getPortByName("example set").connectTo(process.getRootOperator().getProcessResult(1));
		IOContainer out = process.run(new IOContainer(DataSearchLocalTest.query()));
		// Keeps the first three comma-separated fields of each row, so extra columns after
		// population do not enter the comparison.
		return DataSearchLocalTest.rows(out.getElementAt(0)).stream().map(r -> String.join(",", List.of(r.split(",")).subList(0, 3))).toList();
	}

	@Test
	void repositoriesAreSuggestedFromTheServer() throws Exception {
		Operator search = OperatorService.createOperator("data_search:data_search");
		search.setParameter("data search connection", "local");
		// The suggestions are the repositoryNames list from /fetch_repos.
		assertEquals(List.of("cities", "rivers"), new RepositoryCollectionProvider().getSuggestions(search, null));
	}

	@Test
	void theTestActionTestsTheAddressNowGiven() throws Exception {
		DataSearchConnectionConfigurable configurable = connection();
		// Port 1 on loopback; a client is built for that address first, so the successful test
		// action below shows that it uses the url set afterwards.
		configurable.setParameter("url", "127.0.0.1:1/");
		configurable.getDataSearchConnectionClient();
		configurable.setParameter("url", address());
		assertEquals(ActionResult.Result.SUCCESS, configurable.getTestAction().doWork().getResult());
		configurable.setParameter("url", "127.0.0.1:1/");
		assertEquals(ActionResult.Result.FAILURE, configurable.getTestAction().doWork().getResult());
	}

	@Test
	void bulkUploadPollsItsStatusUntilTheUploadEnds() throws Exception {
		DataSearchConnectionClient client = connection().getDataSearchConnectionClient();
		// The id matches the "abc123" message the server returns for the upload.
		ReliableBulkUploader uploader = new ReliableBulkUploader("abc123", client);
		uploader.setJsonRequest("{\"tables\":[]}");
		uploader.setParameterRepositoryName("cities");
		// Reset so the first status poll answers PROCESSING.
		statusPolls = 0;
		List<String> replies = new ArrayList<>();
		// At most ten calls, stopping as soon as the status is successful; the expected run is one
		// upload and two polls.
		for (int i = 0; i < 10 && uploader.getStatus() != UploadStatus.UPLOAD_SUCCESSFUL; i++) {
			replies.add(uploader.call());
		}
		assertEquals(List.of("ACCEPTED", "PROCESSING", "Upload Successful"), replies);
		// A status poll carries the repository and the id in its query and no body.
		assertTrue(requests.contains("POST /upload_tables_status?repository=cities&id=abc123"), requests.toString());
	}

	@Test
	void aBulkUploadThatTheServerDoesNotEchoEndsInError() throws Exception {
		// The id "other" differs from the "abc123" the server echoes.
		ReliableBulkUploader uploader = new ReliableBulkUploader("other", connection().getDataSearchConnectionClient());
		uploader.setJsonRequest("{\"tables\":[]}");
		uploader.setParameterRepositoryName("cities");
		requests.clear();
		uploader.call();
		assertEquals(UploadStatus.ERROR, uploader.getStatus());
		uploader.call();
		// The second call after the error sends nothing, so only the one upload request was
		// recorded.
		assertEquals(1, requests.size(), requests.toString());
	}

	@Test
	void tableSearchSendsItsKeywordsEncoded() throws Exception {
		Process process = new Process();
		Operator search = OperatorService.createOperator("data_search:google_table_search");
		// The "&" must arrive as %26 and spaces as "+", or the keyword would split the query
		// string.
		search.setParameter("keywords", "rock & roll");
		process.getRootOperator().getSubprocess(0).addOperator(search);
		search.getOutputPorts().getPortByName("output").connectTo(process.getRootOperator().getProcessResult(1));
		requests.clear();
		process.run(new IOContainer());
		// Only the prefix is checked, because further parameters follow q.
		assertTrue(requests.get(0).startsWith("GET /tables?corpus=web&hl=en&q=rock+%26+roll&"), requests.get(0));
	}

	@Test
	void tableSearchListsTheLinksOfTheResultPage() throws Exception {
		Process process = new Process();
		Operator search = OperatorService.createOperator("data_search:google_table_search");
		// Leading, trailing and doubled spaces are expected to collapse into a single "+" between
		// words.
		search.setParameter("keywords", " long  rivers ");
		process.getRootOperator().getSubprocess(0).addOperator(search);
		search.getOutputPorts().getPortByName("output").connectTo(process.getRootOperator().getProcessResult(1));
		requests.clear();
		IOObject links = process.run(new IOContainer()).getElementAt(0);
		assertTrue(requests.get(0).startsWith("GET /tables?corpus=web&hl=en&q=long+rivers"), requests.get(0));
		assertEquals("Tables about rivers", ((ExampleSet) links).getAnnotations().getAnnotation("Document Title"));
		// containsAll passes regardless of the duplicate link and checks only the two distinct url
		// targets, not the help link.
		assertTrue(DataSearchLocalTest.rows(links).containsAll(List.of("http://a.example/rivers", "http://b.example/t")),
				DataSearchLocalTest.rows(links).toString());
	}
}
