/*
 * Each test builds a process from XML text, sets list parameters through the API, runs it once to
 * see the license refusal, then calls doWork(true) on one operator and inspects what its output
 * port holds. A loopback HTTP server, started once for the class, serves /shop and /echo and
 * records the Authorization header of /shop requests; one test adds /cookies. Connection files and
 * a template blob are written into a temporary folder that is made the repositories folder before
 * the platform starts. The parse tests nest extraction and commit operators inside array
 * operators, and the write tests nest insert operators inside write_json.
 */
package com.elnoza.operator.webautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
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

import com.elnoza.license.LicenseManager;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.Ontology;
import com.sun.net.httpserver.HttpServer;

/**
 * The web automation operators, created from the extension list and run in processes. Without a license, the
 * specification builders run and the parse, write, request and template operators refuse; their jobs are then run
 * from behind the check, on the inputs the refused run left on their ports.
 */
class WebAutomationExtensionTest {

	/**
	 * The error identifier that every refused run in these tests must carry.
	 */
	private static final String LICENSE_REFUSAL = "toolkit.license_exceeded_functionality";

	/**
	 * A static JUnit temporary folder shared by all tests in the class; it serves as the
	 * repositories folder, so connection and blob files written into it persist from one test to
	 * the next.
	 */
	@TempDir
	static Path repositories;

	private static HttpServer server;
	/**
	 * The Authorization header of each request to /shop, or null when none was sent; it grows
	 * across tests and only its last entry is read.
	 */
	private static final List<String> authorizations = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Set before the platform starts, so that its local repository lies in the temporary
		// folder where the tests write connection and blob files.
		System.setProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER, repositories.toString());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Port 0 lets the system pick a free port on the loopback address, and baseUrl reads the
		// chosen port back; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/shop", exchange -> {
			authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
			// Two items with v of 1 and 2, plus a shop name; the request test expects two rows
			// from this body.
			byte[] body = "{\"items\":[{\"v\":1},{\"v\":2}],\"shop\":\"corner\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The body length is sent in the headers before the body is written, and closing the
			// stream ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/echo", exchange -> {
			// Answers 201 with the request path after 'got ', so a request to /echo/a gets 'got
			// /echo/a' back.
			byte[] body = ("got " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stores a REST connection in the repository folder, as "//Local/<name>". */
	private static String storeConnection(String name, String authentication) throws IOException {
		// Creates the Local folder if it is missing; an existing one is reused.
		Path folder = Files.createDirectories(repositories.resolve("Local"));
		String group = "basic.";
		// Each setting key carries the group prefix basic.; authentication is either basic or none
		// in these tests, both timeouts are 5, and caching is off.
		String text = "type=" + RestConnectionConfigurator.INSTANCE.getType() + "\n" + group + "connection_base_url=" + baseUrl() + "\n"
				+ group + "authentication_method=" + authentication + "\n" + group + "username=ann\n" + group + "password=secret\n" + group
				+ "connection_timeout=5\n" + group + "response_timeout=5\n" + group + "rate_limit=0\n" + group + "enable_cache=false\n";
		// The connection is a file in Local named after the connection plus the connection suffix;
		// writing the same name again replaces it, as callsFromData does on each call.
		Files.writeString(folder.resolve(name + LocalRepository.CONNECTION_SUFFIX), text);
		return "//Local/" + name;
	}

	private static String properties(String... nameTypePairs) {
		List<String[]> list = new ArrayList<>();
		// Arguments come in name and type pairs, and each pair becomes one list entry holding the
		// name and the tuple of name and type, so ('v', 'integer') gives one entry; an odd count
		// runs past the end of the array.
		for (int i = 0; i < nameTypePairs.length; i += 2) {
			list.add(new String[] { nameTypePairs[i], ParameterTypeTupel.transformTupel2String(nameTypePairs[i], nameTypePairs[i + 1]) });
		}
		return com.solrevex.parameter.ParameterTypeList.transformList2String(list);
	}

	/** Runs the process, which must be refused for want of a license by the named operator. */
	private static void assertRefused(Process process, IOObject... inputs) {
		// The run must throw a UserError, and specifically the license refusal rather than some
		// other user error.
		UserError error = assertThrows(UserError.class, () -> process.run(new IOContainer(inputs)));
		assertEquals(LICENSE_REFUSAL, error.getErrorIdentifier());
	}

	/** Runs the licensed work of the operator on the inputs its refused run left, and returns its output. */
	private static IOObject runLicensed(Process process, String operatorName, String outputPort) throws OperatorException {
		Operator operator = process.getOperator(operatorName);
		// Operator chains and plain operators each have their own doWork(boolean); an operator of
		// neither kind fails the cast.
		if (operator instanceof LicensedOperatorChain) {
			((LicensedOperatorChain) operator).doWork(true);
		} else {
			((LicensedOperator) operator).doWork(true);
		}
		// Returns whatever data the named output port holds after the work, or null if it holds
		// none.
		return operator.getOutputPorts().getPortByName(outputPort).getAnyDataOrNull();
	}

	private static double value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValue(set.getAttributes().get(attribute));
	}

	private static String nominal(ExampleSet set, int row, String attribute) {
		// Reads the value as text; the tests expect a question mark for a missing nominal value.
		return set.getExample(row).getValueAsString(set.getAttributes().get(attribute));
	}

	/**
	 * An array of JSON objects, each read by Extract and committed as a row, with an id attribute
	 * numbered from 1 within each array. Tests edit copies of this text with String.replace, so
	 * the substrings they search for must keep their exact form.
	 */
	private static final String ARRAY_SPECIFICATION = "<operator class=\"web_automation:process_json_array\" name=\"Array\">"
			+ "<parameter key=\"array_type\" value=\"objects\"/><parameter key=\"create_id_attribute\" value=\"true\"/>"
			+ "<parameter key=\"id_attribute_name\" value=\"id\"/><process>"
			+ "<operator class=\"web_automation:extract_json_properties\" name=\"Extract\"/>"
			+ "<operator class=\"web_automation:commit_row\" name=\"Commit\"/>"
			+ "<connect from_port=\"parse specification\" to_op=\"Extract\" to_port=\"parse specifications 1\"/>"
			+ "<connect from_op=\"Extract\" from_port=\"parse specifications 1\" to_op=\"Commit\" to_port=\"parse specifications 1\"/>"
			+ "<connect from_op=\"Commit\" from_port=\"parse specifications 1\" to_port=\"parse specifications 1\"/>"
			+ "</process></operator>";

	private static Process process(String operators, String connections) throws Exception {
		// Wraps the operators and connections in a root process operator; a connect without
		// from_op or to_op refers to that root's inner ports, that is, the process inputs and
		// results.
		return new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>" + operators + connections
				+ "</process></operator></process>");
	}

	@Test
	void parseJsonIntoExampleSet() throws Exception {
		// Three objects: the second has a null price, and the third lists its keys in the other
		// order.
		String json = "[{\"name\":\"a\",\"price\":1.5},{\"name\":\"b\",\"price\":null},{\"price\":3,\"name\":\"c\"}]";
		Process process = process(ARRAY_SPECIFICATION + "<operator class=\"web_automation:parse_json\" name=\"Parse\"/>",
				"<connect from_op=\"Array\" from_port=\"parse specifications 1\" to_op=\"Parse\" to_port=\"parse specifications 1\"/>"
						+ "<connect from_op=\"Parse\" from_port=\"example set 1\" to_port=\"result 1\"/>");
		// Parameters are set through the API after the XML is read; the Extract operator here is
		// the one inside ARRAY_SPECIFICATION.
		process.getOperator("Extract").setParameter("extract_properties", properties("name", "nominal", "price", "real"));
		process.getOperator("Parse").setParameter("json", json);
		// Every refusal check below assumes that no valid license is present.
		assertFalse(LicenseManager.isLicenseValid(PluginInitWebAutomationExtension.PRODUCT_NAME));
		assertRefused(process);

		// Three rows, one per object, with the names in order and ids 1, 2 and 3 from the id
		// attribute.
		ExampleSet set = (ExampleSet) runLicensed(process, "Parse", "example set 1");
		assertEquals(3, set.size());
		assertEquals(List.of("a", "b", "c"), List.of(nominal(set, 0, "name"), nominal(set, 1, "name"), nominal(set, 2, "name")));
		assertEquals(1.5, value(set, 0, "price"), 1e-12);
		assertTrue(Double.isNaN(value(set, 1, "price")), "a null price is missing, not the one before");
		assertEquals(3, value(set, 2, "price"), 1e-12);
		assertEquals(List.of(1.0, 2.0, 3.0), List.of(value(set, 0, "id"), value(set, 1, "id"), value(set, 2, "id")));
	}

	@Test
	void valuesOfAnEnclosingObjectReachRowsCommittedBeforeAndAfterThem() throws Exception {
		// The first shop has two items, the second names its shop after its items, and the third
		// has no shop, so its one row must carry a missing shop value.
		String json = "[{\"shop\":\"x\",\"items\":[{\"v\":1},{\"v\":2}]},{\"items\":[{\"v\":3}],\"shop\":\"y\"},{\"items\":[{\"v\":4}]}]";
		// The inner Array reads the items property and makes no id attribute; the outer Shop
		// extraction feeds it, so shop values join each item row.
		Process process = process("<operator class=\"web_automation:process_json_array\" name=\"Shops\"><process>"
				+ "<operator class=\"web_automation:extract_json_properties\" name=\"Shop\"/>"
				+ ARRAY_SPECIFICATION.replace("name=\"Array\">", "name=\"Array\"><parameter key=\"property_name\" value=\"items\"/>")
						.replace("create_id_attribute\" value=\"true", "create_id_attribute\" value=\"false")
				+ "<connect from_port=\"parse specification\" to_op=\"Shop\" to_port=\"parse specifications 1\"/>"
				+ "<connect from_op=\"Shop\" from_port=\"parse specifications 1\" to_op=\"Array\" to_port=\"parse specification\"/>"
				+ "<connect from_op=\"Array\" from_port=\"parse specifications 1\" to_port=\"parse specifications 1\"/>"
				+ "</process></operator><operator class=\"web_automation:parse_json\" name=\"Parse\"/>",
				"<connect from_op=\"Shops\" from_port=\"parse specifications 1\" to_op=\"Parse\" to_port=\"parse specifications 1\"/>"
						+ "<connect from_op=\"Parse\" from_port=\"example set 1\" to_port=\"result 1\"/>");
		process.getOperator("Shop").setParameter("extract_properties", properties("shop", "nominal"));
		process.getOperator("Extract").setParameter("extract_properties", properties("v", "integer"));
		process.getOperator("Parse").setParameter("json", json);
		assertRefused(process);

		ExampleSet set = (ExampleSet) runLicensed(process, "Parse", "example set 1");
		assertEquals(4, set.size());
		// Rows 1 and 2 come from the first shop; row 3 gets y although y follows the items; row 4
		// shows ? for the shop that has none.
		assertEquals(List.of("x", "x", "y", "?"),
				List.of(nominal(set, 0, "shop"), nominal(set, 1, "shop"), nominal(set, 2, "shop"), nominal(set, 3, "shop")));
		assertEquals(4, value(set, 3, "v"), 1e-12);
	}

	@Test
	void parseJsonOfEachRowKeepingTheOtherColumns() throws Exception {
		Attribute json = AttributeFactory.createAttribute("json", Ontology.NOMINAL);
		Attribute key = AttributeFactory.createAttribute("key", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(json, key);
		// The first row holds two JSON objects and key k1; the second holds one object and a
		// missing key.
		builder.addRow(new double[] { json.getMapping().mapString("[{\"v\":\"p\"},{\"v\":\"q\"}]"), key.getMapping().mapString("k1") });
		builder.addRow(new double[] { json.getMapping().mapString("[{\"v\":\"r\"}]"), Double.NaN });
		Process process = process(ARRAY_SPECIFICATION + "<operator class=\"web_automation:parse_json_data\" name=\"Parse\">"
				+ "<parameter key=\"attribute\" value=\"json\"/></operator>",
				"<connect from_port=\"input 1\" to_op=\"Parse\" to_port=\"example set\"/>"
						+ "<connect from_op=\"Array\" from_port=\"parse specifications 1\" to_op=\"Parse\" to_port=\"parse specifications 1\"/>");
		process.getOperator("Extract").setParameter("extract_properties", properties("v", "nominal"));
		assertRefused(process, builder.build());

		ExampleSet set = (ExampleSet) runLicensed(process, "Parse", "example set 1");
		// One output row per JSON object: the ids restart at 1 for each input row, giving 1, 2, 1,
		// and every output row keeps the key of the row it came from.
		assertEquals(3, set.size());
		assertEquals(List.of("p", "q", "r"), List.of(nominal(set, 0, "v"), nominal(set, 1, "v"), nominal(set, 2, "v")));
		assertEquals(List.of(1.0, 2.0, 1.0), List.of(value(set, 0, "id"), value(set, 1, "id"), value(set, 2, "id")));
		assertEquals("k1", nominal(set, 1, "key"));
		assertTrue(Double.isNaN(value(set, 2, "key")), "a missing value stays missing");
	}

	@Test
	void writeExampleSetAsJsonAndParseItBack() throws Exception {
		Attribute name = AttributeFactory.createAttribute("name", Ontology.NOMINAL);
		Attribute price = AttributeFactory.createAttribute("price", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(name, price);
		builder.addRow(new double[] { name.getMapping().mapString("a"), 1.5 });
		builder.addRow(new double[] { name.getMapping().mapString("b"), Double.NaN });
		Process process = process("<operator class=\"web_automation:write_json\" name=\"Write\"><process>"
				+ "<operator class=\"web_automation:insert_json_array\" name=\"Rows\"><process>"
				+ "<operator class=\"web_automation:insert_json_properties\" name=\"Values\"/>"
				+ "<connect from_port=\"data contexts 1\" to_op=\"Values\" to_port=\"data context\"/>"
				+ "<connect from_op=\"Values\" from_port=\"write specification\" to_port=\"write specifications 1\"/>"
				+ "</process></operator>"
				+ "<connect from_port=\"data contexts 1\" to_op=\"Rows\" to_port=\"data contexts 1\"/>"
				+ "<connect from_op=\"Rows\" from_port=\"write specification\" to_port=\"writer specification\"/>"
				+ "</process></operator>",
				"<connect from_port=\"input 1\" to_op=\"Write\" to_port=\"data contexts 1\"/>"
						+ "<connect from_op=\"Write\" from_port=\"file object\" to_port=\"result 1\"/>");
		process.getOperator("Values").setParameter("insert_properties", properties("name", "string", "price", "number"));
		assertRefused(process, builder.build());

		FileObject file = (FileObject) runLicensed(process, "Write", "file object");
		String json = new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The missing price of row b is left out of its JSON object rather than written as null.
		assertEquals("[{\"name\":\"a\",\"price\":1.5},{\"name\":\"b\"}]", json);

		Process parse = process(ARRAY_SPECIFICATION + "<operator class=\"web_automation:parse_json_file\" name=\"Parse\"/>",
				"<connect from_port=\"input 1\" to_op=\"Parse\" to_port=\"file object\"/>"
						+ "<connect from_op=\"Array\" from_port=\"parse specifications 1\" to_op=\"Parse\" to_port=\"parse specifications 1\"/>");
		parse.getOperator("Extract").setParameter("extract_properties", properties("name", "nominal", "price", "real"));
		// The written text is fed back through parse_json_file as an in-memory file object; this
		// process must also be refused first.
		assertRefused(parse, new BufferedFileObject(json.getBytes(StandardCharsets.UTF_8)));
		ExampleSet back = (ExampleSet) runLicensed(parse, "Parse", "example set 1");
		assertEquals("b", nominal(back, 1, "name"));
		assertEquals(1.5, value(back, 0, "price"), 1e-12);
		assertTrue(Double.isNaN(value(back, 1, "price")));
	}

	@Test
	void rowsOfASetWithoutTheKeyAttributeAreOutOfScope() throws Exception {
		Attribute key = AttributeFactory.createAttribute("k", Ontology.NOMINAL);
		ExampleSetBuilder keyed = ExampleSets.from(key);
		keyed.addRow(new double[] { key.getMapping().mapString("a") });
		Attribute name = AttributeFactory.createAttribute("name", Ontology.NOMINAL);
		ExampleSetBuilder other = ExampleSets.from(name);
		other.addRow(new double[] { name.getMapping().mapString("b") });
		// Two inputs, one set with the key attribute k and one without it; Rows is given k as its
		// id attribute name.
		Process process = process("<operator class=\"web_automation:write_json\" name=\"Write\"><process>"
				+ "<operator class=\"web_automation:insert_json_array\" name=\"Rows\"><parameter key=\"id_attribute_name\" value=\"k\"/><process>"
				+ "<operator class=\"web_automation:insert_json_properties\" name=\"Values\"/>"
				+ "<connect from_op=\"Values\" from_port=\"write specification\" to_port=\"write specifications 1\"/>"
				+ "</process></operator>"
				+ "<connect from_port=\"data contexts 1\" to_op=\"Rows\" to_port=\"data contexts 1\"/>"
				+ "<connect from_port=\"data contexts 2\" to_op=\"Rows\" to_port=\"data contexts 2\"/>"
				+ "<connect from_op=\"Rows\" from_port=\"write specification\" to_port=\"writer specification\"/>"
				+ "</process></operator>",
				"<connect from_port=\"input 1\" to_op=\"Write\" to_port=\"data contexts 1\"/>"
						+ "<connect from_port=\"input 2\" to_op=\"Write\" to_port=\"data contexts 2\"/>"
						+ "<connect from_op=\"Write\" from_port=\"file object\" to_port=\"result 1\"/>");
		// Values writes the name property; its data context input is wired to the second inner
		// data contexts port through the API below instead of in the XML.
		process.getOperator("Values").setParameter("insert_properties", properties("name", "string"));
		((OperatorChain) process.getOperator("Rows")).getSubprocess(0).getInnerSources().getPortByName("data contexts 2")
				.connectTo(process.getOperator("Values").getInputPorts().getPortByName("data context"));
		assertRefused(process, keyed.build(), other.build());

		FileObject file = (FileObject) runLicensed(process, "Write", "file object");
		// The expected output is a single empty object: the name value b of the set without k does
		// not appear.
		assertEquals("[{}]", new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void restRequestToLoopbackServerParsesItsBody() throws Exception {
		// Stores a connection using basic authentication that points at the loopback server.
		String connection = storeConnection("shop", "basic");
		// Root reads the response object: Shop extracts the shop name, and Array, moved to the
		// items property, makes one row per item with ids.
		Process process = process("<operator class=\"web_automation:process_json_object\" name=\"Root\"><process>"
				+ "<operator class=\"web_automation:extract_json_properties\" name=\"Shop\"/>"
				+ ARRAY_SPECIFICATION.replace("name=\"Array\">", "name=\"Array\"><parameter key=\"property_name\" value=\"items\"/>")
				+ "<connect from_port=\"parse specification\" to_op=\"Shop\" to_port=\"parse specifications 1\"/>"
				+ "<connect from_op=\"Shop\" from_port=\"parse specifications 1\" to_op=\"Array\" to_port=\"parse specification\"/>"
				+ "<connect from_op=\"Array\" from_port=\"parse specifications 1\" to_port=\"parse specifications 1\"/>"
				+ "</process></operator><operator class=\"web_automation:send_json_request\" name=\"Call\">"
				+ "<parameter key=\"connection_entry\" value=\"" + connection + "\"/><parameter key=\"endpoint\" value=\"/shop\"/></operator>",
				"<connect from_op=\"Root\" from_port=\"parse specifications 1\" to_op=\"Call\" to_port=\"parse specifications 1\"/>");
		process.getOperator("Shop").setParameter("extract_properties", properties("shop", "nominal"));
		process.getOperator("Extract").setParameter("extract_properties", properties("v", "integer"));
		assertRefused(process);

		// The parsed response comes out on Call's first example set port, one row per item.
		ExampleSet set = (ExampleSet) runLicensed(process, "Call", "example set 1");
		assertEquals(2, set.size());
		assertEquals("corner", nominal(set, 0, "shop"));
		assertEquals(2, value(set, 1, "v"), 1e-12);
		assertEquals(2, value(set, 1, "id"), 1e-12);
		// The header set holds name and value rows, with the HTTP status as the first row.
		ExampleSet headers = (ExampleSet) process.getOperator("Call").getOutputPorts().getPortByName("header set").getAnyDataOrNull();
		assertEquals("http-status", nominal(headers, 0, "Name"));
		assertEquals("200", nominal(headers, 0, "Value"));
		// The last Authorization header the server recorded must equal the expected Basic value,
		// showing the stored basic authentication was applied.
		assertEquals("Basic YW5uOnNlY3JldA==", authorizations.get(authorizations.size() - 1));
	}

	@Test
	void requestsFromDataUseTheConnectionOfEachRow() throws Exception {
		// A connection without authentication; each row names the path to call and the connection
		// to call it through.
		String connection = storeConnection("echo", "none");
		Attribute url = AttributeFactory.createAttribute("url", Ontology.NOMINAL);
		Attribute via = AttributeFactory.createAttribute("via", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(url, via);
		builder.addRow(new double[] { url.getMapping().mapString("/echo/a"), via.getMapping().mapString(connection) });
		builder.addRow(new double[] { url.getMapping().mapString("/echo/b"), via.getMapping().mapString(connection) });
		Process process = process("<operator class=\"web_automation:send_requests_from_data\" name=\"Calls\">"
				+ "<parameter key=\"url_attribute\" value=\"url\"/><parameter key=\"connection_attribute\" value=\"via\"/></operator>",
				"<connect from_port=\"input 1\" to_op=\"Calls\" to_port=\"example set\"/>");
		assertRefused(process, builder.build());

		ExampleSet set = (ExampleSet) runLicensed(process, "Calls", "example set");
		// Responses come back in row order, each the echo of its own path, and the status 201 is
		// kept per row.
		assertEquals("got /echo/a", nominal(set, 0, "Response"));
		assertEquals("got /echo/b", nominal(set, 1, "Response"));
		assertEquals(201, value(set, 1, "ResponseCode"), 1e-12);
	}

	/** A send_requests_from_data process over one row calling the URL through the stored connection. */
	private static Process callsFromData(String rowUrl, String parameters, IOObject[] input) throws Exception {
		// Each call stores the connection under the same name again, overwriting the file with the
		// same text.
		String connection = storeConnection("calls", "none");
		Attribute url = AttributeFactory.createAttribute("url", Ontology.NOMINAL);
		Attribute via = AttributeFactory.createAttribute("via", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(url, via);
		builder.addRow(new double[] { url.getMapping().mapString(rowUrl), via.getMapping().mapString(connection) });
		// The set is returned through input[0], so callers can pass the array on as the process
		// inputs and add more inputs after it.
		input[0] = builder.build();
		return process("<operator class=\"web_automation:send_requests_from_data\" name=\"Calls\">"
				+ "<parameter key=\"url_attribute\" value=\"url\"/><parameter key=\"connection_attribute\" value=\"via\"/>" + parameters
				+ "</operator>", "<connect from_port=\"input 1\" to_op=\"Calls\" to_port=\"example set\"/>");
	}

	@Test
	void requestsFromDataPostTheirBodyAndReportAMissingBodyOrAMalformedUrl() throws Exception {
		IOObject[] input = new IOObject[1];
		String post = "<parameter key=\"method\" value=\"POST\"/><parameter key=\"body_content_type\" value=\"text/plain\"/>";
		Process process = callsFromData("/echo/p", post + "<parameter key=\"body\" value=\"x\"/>", input);
		// A POST with body x to /echo/p gets 201.
		assertRefused(process, input);
		assertEquals(201, value((ExampleSet) runLicensed(process, "Calls", "example set"), 0, "ResponseCode"), 1e-12);
		Process withoutBody = callsFromData("/echo/p", post, input);
		assertRefused(withoutBody, input);
		// Without a body parameter the run is still refused for the license first, and only the
		// licensed work reports the missing parameter.
		assertThrows(UndefinedParameterError.class, () -> runLicensed(withoutBody, "Calls", "example set"));
		Process malformed = callsFromData(":port/echo", "", input);
		assertRefused(malformed, input);
		// A URL that is not well formed makes the licensed work fail with the I/O error
		// identifier.
		assertEquals("web_automation.io_error", assertThrows(UserError.class, () -> runLicensed(malformed, "Calls", "example set")).getErrorIdentifier());
	}

	@Test
	void anExpiredCookieIsNotSent() throws Exception {
		List<String> sent = new ArrayList<>();
		server.createContext("/cookies", exchange -> {
			// Records the Cookie header as text, so a request without one adds the string null.
			sent.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			// Status 204 with length -1 sends no body, so the exchange is closed directly since no
			// stream is written.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		Attribute url = AttributeFactory.createAttribute("URL", Ontology.NOMINAL);
		Attribute cookie = AttributeFactory.createAttribute("Cookie", Ontology.NOMINAL);
		ExampleSetBuilder cookies = ExampleSets.from(url, cookie);
		// Two cookies for the server's root: kept=1 with no expiry, and gone=1 with an Expires
		// time already past.
		cookies.addRow(new double[] { url.getMapping().mapString(baseUrl() + "/"), cookie.getMapping().mapString("kept=1") });
		cookies.addRow(new double[] { url.getMapping().mapString(baseUrl() + "/"),
				cookie.getMapping().mapString("gone=1; Expires=Thu, 01 Jan 1970 00:00:00 GMT") });
		IOObject[] input = new IOObject[2];
		Process process = callsFromData("/cookies", "", input);
		// The cookie set goes in on the second process input, wired through the API to the
		// operator's cookie set port.
		process.getRootOperator().getProcessInput(2).connectTo(process.getOperator("Calls").getInputPorts().getPortByName("cookie set"));
		input[1] = cookies.build();
		assertRefused(process, input);
		runLicensed(process, "Calls", "example set");
		// The single request made must carry only the unexpired cookie.
		assertEquals(List.of("kept=1"), sent);
	}

	@Test
	void nominalNumbersAreWrittenAsTheirNumbers() throws Exception {
		Attribute price = AttributeFactory.createAttribute("price", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(price);
		// Both rows hold numbers stored as nominal text.
		builder.addRow(new double[] { price.getMapping().mapString("2.5") });
		builder.addRow(new double[] { price.getMapping().mapString("7") });
		String properties = "<operator class=\"web_automation:insert_json_properties\" name=\"Row\"/>";
		String value = "<operator class=\"web_automation:insert_json_value\" name=\"Row\">"
				+ "<parameter key=\"attribute\" value=\"price\"/><parameter key=\"format\" value=\"number\"/></operator>";
		List<String> written = new ArrayList<>();
		// The same set is written twice, once as objects through insert_json_properties and once
		// as scalar values through insert_json_value; both inner operators are named Row, so one
		// wiring serves both, and row == value compares references to the two strings above.
		for (String row : new String[] { properties, value }) {
			Process process = process("<operator class=\"web_automation:write_json\" name=\"Write\"><process>"
					+ "<operator class=\"web_automation:insert_json_array\" name=\"Rows\"><parameter key=\"array_type\" value=\""
					+ (row == value ? "scalar values" : "objects") + "\"/><process>" + row
					+ "<connect from_port=\"data contexts 1\" to_op=\"Row\" to_port=\"data context\"/>"
					+ "<connect from_op=\"Row\" from_port=\"write specification\" to_port=\"write specifications 1\"/>"
					+ "</process></operator>"
					+ "<connect from_port=\"data contexts 1\" to_op=\"Rows\" to_port=\"data contexts 1\"/>"
					+ "<connect from_op=\"Rows\" from_port=\"write specification\" to_port=\"writer specification\"/>"
					+ "</process></operator>",
					"<connect from_port=\"input 1\" to_op=\"Write\" to_port=\"data contexts 1\"/>"
							+ "<connect from_op=\"Write\" from_port=\"file object\" to_port=\"result 1\"/>");
			if (row == properties) {
				process.getOperator("Row").setParameter("insert_properties", properties("price", "number"));
			}
			assertRefused(process, builder.build());
			FileObject file = (FileObject) runLicensed(process, "Write", "file object");
			written.add(new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		// Both runs must write numbers, not strings: the objects keep 7 as written, while the
		// scalar form writes 7.0.
		assertEquals(List.of("[{\"price\":2.5},{\"price\":7}]", "[2.5,7.0]"), written);
	}

	@Test
	void templateFilledFromPortOrRepositoryBlob() throws Exception {
		Process process = process("<operator class=\"web_automation:apply_template\" name=\"Template\">"
				+ "<parameter key=\"encoding\" value=\"UTF-8\"/></operator>",
				"<connect from_port=\"input 1\" to_op=\"Template\" to_port=\"template\"/>");
		Operator template = process.getOperator("Template");
		// Each placeholder entry maps a name to its value, so ${who} becomes world.
		template.setListParameter("placeholder_definition", List.<String[]>of(new String[] { "who", "world" }));
		// The template comes in on the first process input as an in-memory file.
		assertRefused(process, new BufferedFileObject("Hello ${who}!".getBytes(StandardCharsets.UTF_8)));
		FileObject filled = (FileObject) runLicensed(process, "Template", "file object");
		assertEquals("Hello world!", new String(filled.openStream().readAllBytes(), StandardCharsets.UTF_8));

		Files.createDirectories(repositories.resolve("Local"));
		// A blob stored under Local with the blob suffix; template_entry points at it, so this
		// process has no connections at all.
		Files.writeString(repositories.resolve("Local/greeting" + LocalRepository.BLOB_SUFFIX), "Hi ${who}.");
		Process fromRepository = process("<operator class=\"web_automation:apply_template\" name=\"Template\">"
				+ "<parameter key=\"template_entry\" value=\"//Local/greeting\"/><parameter key=\"encoding\" value=\"UTF-8\"/></operator>", "");
		fromRepository.getOperator("Template").setListParameter("placeholder_definition", List.<String[]>of(new String[] { "who", "you" }));
		assertRefused(fromRepository);
		FileObject fromBlob = (FileObject) runLicensed(fromRepository, "Template", "file object");
		assertEquals("Hi you.", new String(fromBlob.openStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void connectionGuiEnablesFieldsByAuthenticationAndProtocol() throws Exception {
		// The GUI parts of the extension are initialised before the connection dialog is looked
		// up.
		PluginInitWebAutomationExtension.initGui(null);
		String type = RestConnectionConfigurator.INSTANCE.getType();
		ConnectionInformation connection = ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation("api");
		AbstractConnectionGUI[] gui = new AbstractConnectionGUI[1];
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(null, connection, null, true);
			gui[0].createDialog();
		});
		ConnectionModel model = gui[0].getConnectionModel();
		// All four settings are in the basic group, and authentication starts as none.
		ConnectionParameterModel method = model.getParameter("basic", "authentication_method");
		ConnectionParameterModel user = model.getParameter("basic", "username");
		ConnectionParameterModel url = model.getParameter("basic", "connection_base_url");
		ConnectionParameterModel certificate = model.getParameter("basic", "add_certificate");
		assertEquals("none", method.getValue());
		List<Boolean> enabled = new ArrayList<>();
		// changed on the Swing thread, as the dialog's fields change them
		SwingUtilities.invokeAndWait(() -> {
			enabled.add(user.isEnabled());
			method.setValue("basic");
			enabled.add(user.isEnabled());
			url.setValue("http://127.0.0.1");
			enabled.add(certificate.isEnabled());
			url.setValue("https://127.0.0.1");
			enabled.add(certificate.isEnabled());
		});
		// The user name is off under none and on under basic; the certificate option is off for an
		// http URL and on for https.
		assertEquals(List.of(false, true, false, true), enabled);
	}
}
