/*
 * Runs the PI Web API extension end to end: a loopback PiWebServer serves four points of data
 * server pisrv, a temporary local repository holds connection files written by connection(), and
 * most tests build process XML with process(), parameters() and items(), run it through
 * Launcher.run and compare the printed lines with expected rows. start() must run first, because
 * it starts the launcher, fills the server, registers the repository and stores connection "pi",
 * which parameters() names by default; stop() unregisters the repository and stops the server.
 * Relative times resolve against 2024-01-01 06:00:00, as the dense test shows: 06:00 minus 100005
 * seconds is 02:13:15 the day before, so *-6h means 00:00. Other tests call the connection
 * handler's test on stored connections, try trust settings against a second TLS server, check HTTP
 * logging and drive the connection dialog and the time-string cell editor.
 */
package com.solrevex.extension.piweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import java.awt.Component;
import java.awt.Container;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.piweb.connection.WebApiConnectionHandler;
import com.solrevex.extension.piweb.operator.ParameterTypeTimeString;
import com.solrevex.extension.piweb.ui.TimeStringCellEditor;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ParameterService;
import com.solrevex.extension.Launcher;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * The PI Web API operators, run from the start against a loopback server: points Flow (Float32, hourly from 00:00),
 * Count (Int32, every two hours), State (Digital) and Locked (refuses writes) of the data server pisrv.
 */
class PiWebTest {

	/**
	 * Name of the local repository, so connection locations read "//piweb_test/<name>".
	 */
	static final String REPO = "piweb_test";

	/**
	 * Shared by all tests: holds the repository folder, the process files, the CSV inputs and the
	 * key store.
	 */
	@TempDir
	static Path dir;

	/**
	 * Shared by all tests; publish tests clear its published list before they read it.
	 */
	static PiWebServer server;
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		// Must come before the repository and the first run, since Launcher.run and the registry
		// lookups depend on the started application.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = new PiWebServer(null);
		// Flow has six values, 1.5 to 6.5 at 00:00 to 05:00; these numbers give the sums and
		// averages checked in calculateDataSummarizesInEachMode.
		server.add("Flow", "Float32", "2024-01-01T00:00:00Z", 1.5, "2024-01-01T01:00:00Z", 2.5, "2024-01-01T02:00:00Z", 3.5,
				"2024-01-01T03:00:00Z", 4.5, "2024-01-01T04:00:00Z", 5.5, "2024-01-01T05:00:00Z", 6.5);
		server.add("Count", "Int32", "2024-01-01T00:00:00Z", 10, "2024-01-01T02:00:00Z", 20, "2024-01-01T04:00:00Z", 30);
		server.add("State", "Digital", "2024-01-01T01:00:00Z", Map.of("Name", "On"), "2024-01-01T03:00:00Z",
				Map.of("Name", "Off"));
		server.add("Locked", "Float32", "2024-01-01T00:00:00Z", 0.0);
		repository = new LocalRepository(REPO, dir.resolve("repo").toFile());
		// Registering makes "//piweb_test/..." locations resolve to files under dir/repo.
		RepositoryManager.getInstance(null).addRepository(repository);
		connection("pi", server.url("/piwebapi"), "none", "");
	}

	@AfterAll
	static void stop() {
		RepositoryManager.getInstance(null).removeRepository(repository);
		server.stop();
	}

	/** Stores a connection to the endpoint with the authentication and further "key=value" lines of group basic. */
	static void connection(String name, String endpoint, String auth, String more) throws Exception {
		// The extra text is appended as is, so each "key=value" in it must end with a newline.
		// Writing the same name again replaces the file, which the TLS test does for each case.
		Files.writeString(dir.resolve("repo/" + name + LocalRepository.CONNECTION_SUFFIX), "type=piweb:apiconnection\n"
				+ "basic.endpoint=" + endpoint + "\nbasic.root_path=//pisrv\nbasic.auth_method=" + auth + "\n" + more);
	}

	/** A process running the operator on the stored connection "pi", its first output as result 1. */
	static String process(String operator, String output, String compatibility, Map<String, String> parameters) {
		// Values go into the XML unescaped, so they must not hold double quotes, '<' or '&'.
		// additional_data_items is inserted raw inside an enumeration element, so its value must
		// come from items(). Only publish_data gets its input wired from "input 1".
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"piweb:" + operator + "\" name=\"Op\"" + (compatibility == null ? "" : " compatibility=\""
						+ compatibility + "\"") + ">"
				+ parameters.entrySet().stream().map(e -> e.getKey().equals("additional_data_items")
						? "<enumeration key=\"additional_data_items\">" + e.getValue() + "</enumeration>"
						: "<parameter key=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\"/>").collect(Collectors.joining())
				+ "</operator>" + (operator.equals("publish_data") ? "<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"in\"/>" : "")
				+ "<connect from_op=\"Op\" from_port=\"" + output + "\" to_port=\"result 1\"/></process></operator></process>";
	}

	static Map<String, String> parameters(String... keysAndValues) {
		// Insertion order is kept, so connection_entry comes first; a later put with the same key,
		// as the tests do for connection_entry, replaces it. An odd number of arguments throws on
		// the missing value.
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("connection_entry", "//" + REPO + "/pi");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	static String items(String... items) {
		return java.util.Arrays.stream(items).map(i -> "<parameter key=\"data_item\" value=\"" + i + "\"/>")
				.collect(Collectors.joining());
	}

	/** Runs the process through the start with the input files; the printed lines, the exit code checked. */
	static List<String> run(String xml, int exitCode, File... inputs) throws Exception {
		// Each run gets its own temporary process file in dir.
		Path file = Files.writeString(Files.createTempFile(dir, "process", ".xml"), xml);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = Launcher.run(file.toFile(), List.of(inputs), new PrintStream(out, true, StandardCharsets.UTF_8));
		// On a wrong exit code the captured output becomes the failure message.
		assertEquals(exitCode, code, out.toString(StandardCharsets.UTF_8));
		// Returned as a mutable list of output lines, the first being the header.
		return new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
	}

	@Test
	void currentValuesJoinsTheLastValueOfEachItem() throws Exception {
		Map<String, String> p = parameters("data_item", "Flow", "additional_data_items", items("Count"));
		// Flow's last value is 6.5 at 05:00 and Count's is 30 at 04:00, so the joined table has
		// two rows sorted by time, each with '?' for the other item.
		assertEquals(List.of("Flow,Count,Timestamp", "?,30,2024-01-01 04:00:00", "6.5,?,2024-01-01 05:00:00"),
				run(process("current_values", "out", null, p), 0));
		// up to compatibility 1.1.0 the items are lower-cased
		assertEquals("flow,count,Timestamp", run(process("current_values", "out", "1.1.0", p), 0).get(0));
	}

	/**
	 * Used as the start time 01:00.
	 */
	private static final String RANGE_1_TO_4 = "2024-01-01T01:00:00Z";

	@Test
	void compressedDataJoinsAppendsBoundsAndCounts() throws Exception {
		Map<String, String> p = parameters("data_item", "Flow", "additional_data_items", items("Count"), "start_time",
				RANGE_1_TO_4, "end_time", "2024-01-01T04:00:00Z");
		// From 01:00 to 04:00 both ends are included: Flow gives four values and Count only 20 at
		// 02:00 and 30 at 04:00.
		assertEquals(List.of("Flow,Count,Timestamp", "2.5,?,2024-01-01 01:00:00", "3.5,20,2024-01-01 02:00:00",
				"4.5,?,2024-01-01 03:00:00", "5.5,30,2024-01-01 04:00:00"), run(process("compressed_data", "out", null, p), 0));
		// outside the range by one value on each side, at most 3 values
		p = parameters("data_item", "Flow", "start_time", "2024-01-01T01:30:00Z", "end_time", "2024-01-01T03:30:00Z",
				"boundary_type", "outside", "max_count", "3");
		// 01:30 to 03:30 holds 02:00 and 03:00; outside boundaries add 01:00 and 04:00, and
		// max_count 3 keeps the first three, dropping 5.5 at 04:00.
		assertEquals(List.of("Flow,Timestamp", "2.5,2024-01-01 01:00:00", "3.5,2024-01-01 02:00:00",
				"4.5,2024-01-01 03:00:00"), run(process("compressed_data", "out", null, p), 0));
		p = parameters("data_item", "Flow", "additional_data_items", items("State"), "join_data", "false", "start_time",
				RANGE_1_TO_4, "end_time", "2024-01-01T02:00:00Z");
		// Without joining, each value is one row, and its column follows the point type: Flow's
		// floats in the numeric column, State's digital "On" in the textual one.
		assertEquals(List.of("Data Item,Numeric Value,Textual Value,Date Time Value,Timestamp",
				"Flow,2.5,?,?,2024-01-01 01:00:00", "Flow,3.5,?,?,2024-01-01 02:00:00", "State,?,On,?,2024-01-01 01:00:00"),
				run(process("compressed_data", "out", null, p), 0));
	}

	@Test
	void compressedDataOfAnExpression() throws Exception {
		Map<String, String> p = parameters("query_type", "expression", "expression", "'Flow'*2", "start_time",
				"*-2h", "end_time", "*");
		// *-2h to * is 04:00 to 06:00, so Flow's 5.5 and 6.5 doubled give 11 and 13.
		assertEquals(List.of("Value,Timestamp", "11,2024-01-01 04:00:00", "13,2024-01-01 05:00:00"),
				run(process("compressed_data", "out", null, p), 0));
	}

	@Test
	void compressedDataInClientSideBatchesReadsPageByPage() throws Exception {
		// 100005 values one second apart: two pages of at most 100000, the page boundary value read once
		Object[] dense = new Object[2 * 100_005];
		// Value i lies 100005 - i seconds before 06:00, so value 0 is at 2023-12-31 02:13:15 and
		// the last one, 100004, at 05:59:59.
		for (int i = 0; i < 100_005; i++) {
			dense[2 * i] = PiWebServer.NOW.minusSeconds(100_005 - i).toString();
			dense[2 * i + 1] = i;
		}
		server.add("Dense", "Int32", dense);
		Map<String, String> p = parameters("data_item", "Dense", "client_side_batching", "true", "start_time", "*-2d");
		List<String> lines = run(process("compressed_data", "out", null, p), 0);
		assertEquals(1 + 100_005, lines.size());
		assertEquals(List.of("0,2023-12-31 02:13:15", "99999,2024-01-01 05:59:54", "100000,2024-01-01 05:59:55"),
				List.of(lines.get(1), lines.get(100_000), lines.get(100_001)));
		p = parameters("data_item", "Flow", "additional_data_items", items("Count"), "client_side_batching", "true",
				"start_time", "*-3h", "end_time", "*-1h");
		// *-3h to *-1h is 03:00 to 05:00: Flow 4.5, 5.5, 6.5 and Count 30 at 04:00.
		assertEquals(List.of("Flow,Count,Timestamp", "4.5,?,2024-01-01 03:00:00", "5.5,30,2024-01-01 04:00:00",
				"6.5,?,2024-01-01 05:00:00"), run(process("compressed_data", "out", null, p), 0));
	}

	@Test
	void sampleDataInterpolatesItemsAndExpressions() throws Exception {
		List<String> expected = List.of("Flow,Count,Timestamp", "1.5,10,2024-01-01 00:00:00", "3.5,20,2024-01-01 02:00:00",
				"5.5,30,2024-01-01 04:00:00");
		// Both batching modes must give the same rows: 00:00 to 04:00 in 2h steps hits stored
		// values exactly.
		for (String batching : List.of("false", "true")) {
			Map<String, String> p = parameters("data_item", "Flow", "additional_data_items", items("Count"), "start_time",
					"*-6h", "end_time", "*-2h", "time_interval", "2h", "client_side_batching", batching);
			assertEquals(expected, run(process("sample_data", "out", null, p), 0));
		}
		Map<String, String> p = parameters("query_type", "expression", "expression", "'Count'*2", "start_time", "*-6h",
				"end_time", "*-5h", "time_interval", "30m");
		// Count goes from 10 at 00:00 to 20 at 02:00, so it interpolates to 12.5 at 00:30 and 15
		// at 01:00; doubled that gives 20, 25, 30.
		assertEquals(List.of("Value,Timestamp", "20,2024-01-01 00:00:00", "25,2024-01-01 00:30:00",
				"30,2024-01-01 01:00:00"), run(process("sample_data", "out", null, p), 0));
	}

	@Test
	void calculateDataSummarizesInEachMode() throws Exception {
		Map<String, String> modes = new LinkedHashMap<>();
		// The six Flow values sum to 24 with mean 4; squared deviations sum to 17.5, so the sample
		// deviation is sqrt(17.5/5) = 1.871 and the population one sqrt(17.5/6) = 1.708.
		modes.put("total", "24");
		modes.put("average", "4");
		modes.put("minimum", "1.5");
		modes.put("maximum", "6.5");
		modes.put("range", "5");
		modes.put("standard deviation", "1.871");
		modes.put("population standard deviation", "1.708");
		modes.put("count", "6");
		modes.put("percent good", "100");
		for (Map.Entry<String, String> mode : modes.entrySet()) {
			Map<String, String> p = parameters("data_item", "Flow", "start_time", "*-6h", "end_time", "*",
					"time_interval", "6h", "calculation_mode", mode.getKey());
			// Column names drop the spaces of the mode, except that the two deviation modes are
			// shortened to stddev and populationstddev.
			String column = mode.getKey().equals("standard deviation") ? "stddev" : mode.getKey().equals("population "
					+ "standard deviation") ? "populationstddev" : mode.getKey().replace(" ", "");
			assertEquals(List.of(column + "(Flow),Timestamp", mode.getValue() + ",2024-01-01 00:00:00"),
					run(process("calculate_data", "out", null, p), 0), mode.getKey());
		}
		Map<String, String> p = parameters("data_item", "Flow", "additional_data_items", items("Count"), "start_time",
				"*-6h", "end_time", "*", "time_interval", "3h", "calculation_mode", "maximum", "client_side_batching", "true");
		// Two 3h intervals stamped by their start: the first holds Flow 1.5 to 3.5 and Count 10
		// and 20, while 4.5 at 03:00 counts toward the second.
		assertEquals(List.of("maximum(Flow),maximum(Count),Timestamp", "3.5,20,2024-01-01 00:00:00",
				"6.5,30,2024-01-01 03:00:00"), run(process("calculate_data", "out", null, p), 0));
		p = parameters("query_type", "expression", "expression", "'Flow'*2", "start_time", "*-6h", "end_time", "*",
				"time_interval", "6h", "calculation_mode", "average");
		// Doubling each Flow value doubles its mean of 4.
		assertEquals(List.of("average(Value),Timestamp", "8,2024-01-01 00:00:00"),
				run(process("calculate_data", "out", null, p), 0));
	}

	@Test
	void publishDataSendsTheRowsAndChecksEachStream() throws Exception {
		// The second row's '?' leaves Flow without a value there, so Flow's stream gets one item
		// and State's two.
		File csv = Files.writeString(dir.resolve("values.csv"),
				"time,Flow,State\n2024-01-02T00:00:00Z,7.5,On\n2024-01-02T01:00:00Z,?,Off\n").toFile();
		Map<String, String> p = parameters("use_timestamps", "true", "timestamp_attribute", "time",
				"attribute_filter_type", "all", "update_option", "insert", "buffer_option", "do not buffer");
		// Cleared so that index 0 below is this run's request.
		server.published.clear();
		List<String> lines = run(process("publish_data", "thr", null, p), 0, csv);
		// The "thr" port passes the input through unchanged.
		assertEquals("time,Flow,State", lines.get(0));
		String[] sent = server.published.get(0);
		// Element 1 holds the query string; its order is not fixed, so the pairs are compared as a
		// set.
		assertEquals(Set.of("bufferOption=DoNotBuffer", "updateOption=Insert"), Set.of(sent[1].split("&")));
		JsonNode body = new ObjectMapper().readTree(sent[0]);
		// Two streams: the time column supplies timestamps and is not sent.
		assertEquals(2, body.size());
		assertEquals("pisrv\\flow", name(body.get(0)));
		assertEquals("[{\"Timestamp\":\"2024-01-02T00:00:00Z\",\"Value\":7.5}]", body.get(0).get("Items").toString());
		assertEquals("pisrv\\state", name(body.get(1)));
		assertEquals("[{\"Timestamp\":\"2024-01-02T00:00:00Z\",\"Value\":\"On\"},{\"Timestamp\":\"2024-01-02T01:00:00Z\","
				+ "\"Value\":\"Off\"}]", body.get(1).get("Items").toString());

		// the server refuses the values of Locked (207): the operator names the item
		csv = Files.writeString(dir.resolve("locked.csv"), "Flow,Locked\n1.5,2.5\n").toFile();
		// No timestamp column here, and the run must exit with 1.
		lines = run(process("publish_data", "thr", null, parameters("attribute_filter_type", "all")), 1, csv);
		assertEquals("The PI Web API refused the request: Failed to update item(s): 'pisrv\\locked'.", lines.get(0));
	}

	@Test
	void aClosedPortGivesTheCauseInWords() throws Exception {
		int port;
		// The port is closed again before use, so nothing listens there and the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		connection("closed", "http://127.0.0.1:" + port + "/piwebapi", "none", "");
		Map<String, String> p = parameters("data_item", "Flow");
		p.put("connection_entry", "//" + REPO + "/closed");
		assertEquals("The request to the PI Web API failed: Connect to http://127.0.0.1:" + port
				+ " [/127.0.0.1] failed: Connection refused", run(process("current_values", "out", null, p), 1).get(0));
	}

	private static String name(JsonNode stream) {
		// Drops the first four characters of the WebId and base64url-decodes the rest as UTF-8,
		// giving the point path such as "pisrv\flow".
		return new String(Base64.getUrlDecoder().decode(stream.get("WebId").asText().substring(4)), StandardCharsets.UTF_8);
	}

	private static ConnectionInformation stored(String name) throws Exception {
		// Reads the connection stored in the test repository; the location must hold a connection
		// entry or the cast fails.
		return ((ConnectionEntry) new RepositoryLocation("//" + REPO + "/" + name).locateEntry()).getConnectionInformation();
	}

	private static TestResult test(String name) throws Exception {
		return ConnectionHandlerRegistry.getInstance().getHandler(WebApiConnectionHandler.TYPE)
				.test(new TestExecutionContext<>(stored(name)));
	}

	@Test
	void handlerTestsTheServerWithEachAuthentication() throws Exception {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(WebApiConnectionHandler.TYPE);
		// A fresh connection has these seven keys in this order and passes validation with its
		// default values.
		ConnectionInformation fresh = handler.createNewConnectionInformation("new");
		assertEquals(List.of("basic.endpoint", "basic.root_path", "basic.auth_method", "basic.user", "basic.password",
				"basic.trust_strategy", "basic.host_verification"), fresh.getConfiguration().getAllParameterKeys());
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(fresh).getType());

		TestResult result = test("pi");
		assertEquals(TestResult.Type.SUCCESS, result.getType());
		// The server's version text is the success argument.
		assertEquals(List.of("PI Web API 2019 SP1 (version 1.13.0.6518)"), result.getArguments());
		connection("secure", server.url("/secure"), "basic", "basic.user=pi\nbasic.password=secret\n");
		assertEquals(TestResult.Type.SUCCESS, test("secure").getType());
		connection("wrong", server.url("/secure"), "basic", "basic.user=pi\nbasic.password=guess\n");
		// Only the password differs from "secure", and the server answers it with 401.
		assertEquals(List.of("webapi.test.failure", "HTTP code 401"), List.of(test("wrong").getMessageKey(),
				test("wrong").getArguments().get(0)));
		// no Windows sign-in here: the test says so, and the operators' client falls back to a plain one
		connection("sso", server.url("/piwebapi"), "windows-sso", "");
		// The connection test reports the missing Windows sign-in, yet the current_values run
		// below still exits with 0.
		assertEquals(List.of("Windows authentication unavailable."), test("sso").getArguments());
		Map<String, String> p = parameters("data_item", "Flow");
		p.put("connection_entry", "//" + REPO + "/sso");
		assertEquals(List.of("Flow,Timestamp", "6.5,2024-01-01 05:00:00"), run(process("current_values", "out", null, p), 0));
	}

	@Test
	void storedWindowsAuthenticationFailsNamingTheValue() throws Exception {
		connection("windows", server.url("/piwebapi"), "windows", "");
		Map<String, String> p = parameters("data_item", "Flow");
		p.put("connection_entry", "//" + REPO + "/windows");
		List<String> lines = run(process("current_values", "out", null, p), 1);
		// The error text quotes the stored auth_method value.
		assertTrue(lines.get(0).contains("'windows'"), lines.toString());
	}

	@Test
	void trustStrategiesAndHostVerificationOverTls() throws Exception {
		// a self-signed certificate for the host name pi-server (not 127.0.0.1), made by the JDK's keytool
		Path keyStore = dir.resolve("pi-server.p12");
		// keytool comes from the running JDK; its exit code is checked before the key store is
		// read.
		java.lang.Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "pi", "-dname", "CN=pi-server", "-ext", "SAN=dns:pi-server",
				"-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are set, so this context serves the certificate and trusts nothing of
		// its own.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		PiWebServer tls = new PiWebServer(ssl);
		try {
			Map<String, String> expected = new LinkedHashMap<>();
			// Keys are "trust strategy,host verification". The certificate names pi-server, so
			// with host verification on even self-signed trust fails; with it off, self-signed and
			// all both succeed.
			expected.put("system,true", "webapi.test.ssl_failure");
			expected.put("self-signed,true", "webapi.test.ssl_failure");
			expected.put("self-signed,false", "webapi.test.success");
			expected.put("all,false", "webapi.test.success");
			for (Map.Entry<String, String> e : expected.entrySet()) {
				String[] trust = e.getKey().split(",");
				// The "tls" file is rewritten for each case before the handler's test reads it.
				connection("tls", tls.url("/piwebapi"), "none", "basic.trust_strategy=" + trust[0]
						+ "\nbasic.host_verification=" + trust[1] + "\n");
				assertEquals(e.getValue(), test("tls").getMessageKey(), e.getKey());
			}
		} finally {
			// Stops the TLS server even when an assertion fails.
			tls.stop();
		}
	}

	@Test
	void httpLoggingSettingWritesTheRequestsToTheLogFile() throws Exception {
		// Off by default; switched on only for this run and reset in finally, so other tests keep
		// the default.
		assertEquals("false", ParameterService.getParameterType(PluginInitPIWebConnector.PROPERTY_HTTP_LOGGING)
				.getDefaultValueAsString());
		ParameterService.setParameterValue(PluginInitPIWebConnector.PROPERTY_HTTP_LOGGING, "true");
		try {
			run(process("current_values", "out", null, parameters("data_item", "Flow")), 0);
		} finally {
			ParameterService.setParameterValue(PluginInitPIWebConnector.PROPERTY_HTTP_LOGGING, "false");
		}
		String log = Files.readString(FileSystemService.getUserSolreVexDir().toPath().resolve("pi-web-connector-http.log"));
		// One run of current_values is expected to log a POST to the batch endpoint, a GET to
		// streamsets/end and a 200 status.
		assertTrue(log.contains("INFO: POST /piwebapi/batch") && log.contains("INFO: GET /piwebapi/streamsets/end?")
				&& log.contains("INFO: HTTP 200"), log);
	}

	@Test
	void guiHooksOpenTheConnectionDialogAndEditTimeStrings() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(WebApiConnectionHandler.TYPE)
					.edit(frame, ConnectionHandlerRegistry.getInstance().getHandler(WebApiConnectionHandler.TYPE)
							.createNewConnectionInformation("new"), new RepositoryLocation("//" + REPO + "/new"), true);
			// One-element array, because the lambda can't assign a local variable.
			JDialog[] dialog = new JDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				dialog[0] = gui.createDialog();
				dialog[0].setVisible(true);
			});
			List<Component> boxes = new ArrayList<>();
			collect(dialog[0].getContentPane(), JComboBox.class, boxes);
			// The first combo box found is taken as the authentication choice; choosing "User and
			// password" must store "basic" and enable the user field.
			SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) boxes.get(0)).setSelectedItem("User and password"));
			assertEquals("basic", gui.getConnectionModel().getParameter("basic", "auth_method").getValue());
			assertTrue(gui.getConnectionModel().getParameter("basic", "user").isEnabled());
			SwingUtilities.invokeAndWait(dialog[0]::dispose);

			PropertyValueCellEditor editor = PropertyPanel.createPropertyValueCellEditor(
					new ParameterTypeTimeString("start_time", "Start time.", false, false));
			assertInstanceOf(TimeStringCellEditor.class, editor);
			// The editor trims the text: " t-8h " is returned as "t-8h".
			JTextField field = (JTextField) editor.getTableCellEditorComponent(null, "*-1d", false, 0, 1);
			field.setText(" t-8h ");
			assertEquals("t-8h", editor.getCellEditorValue());
		} finally {
			// Disposes the main window even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Depth-first search of the component tree; a match is not searched further, so components
	 * inside a found JComboBox are skipped.
	 */
	private static <T> void collect(Container container, Class<T> type, List<? super T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				collect((Container) component, type, found);
			}
		}
	}
}
