package com.solrevex.extension.cloud.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceConnectionConfigurator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.sun.net.httpserver.HttpServer;

/**
 * Cloud connectivity from the start: the init and every reader, writer and loop refuse (the studio's signature check in
 * their static blocks); the SalesForce and Zapier jobs, which carry no check, run against a loopback server with the
 * SalesForce connection type registered as the refused init would register it.
 */
class CloudConnectivityTest {

	@TempDir
	static Path dir;

	static HttpServer server;
	static final List<String> requests = new CopyOnWriteArrayList<>();
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			boolean salesforce = exchange.getRequestURI().getPath().startsWith("/services/data/v52.0/");
			int status = salesforce && !"Bearer token-1".equals(auth) ? 401
					: exchange.getRequestURI().getPath().endsWith("/down") ? 500 : 200;
			byte[] reply = (status != 200 ? "[{\"errorCode\":\"INVALID_SESSION_ID\"}]" : "{\"id\":\"001\",\"success\":true}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		ConnectionHandlerRegistry.getInstance().registerHandler(new SalesForceConnectionConfigurator());
		repository = new LocalRepository("cloud_jobs", dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		Files.writeString(dir.resolve("repo/sf" + LocalRepository.CONNECTION_SUFFIX), "type=cloud_connectivity:salesforce\n"
				+ "parameters.instance_url=http://127.0.0.1:" + server.getAddress().getPort() + "/\nparameters.access_token=token-1\n"
				+ "parameters.api_version=v52.0\n");
	}

	@AfterAll
	static void stop() {
		RepositoryManager.getInstance(null).removeRepository(repository);
		server.stop(0);
	}

	/** Runs cloud_connectivity:operator on the input table; the printed lines, and "exit N". */
	static List<String> run(String operator, String parameters, String csv) throws Exception {
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"cloud_connectivity:" + operator + "\" name=\"Op\">" + parameters + "</operator>"
						+ "<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"example set\"/>"
						+ "<connect from_op=\"Op\" from_port=\"example set\" to_port=\"result 1\"/></process></operator></process>");
		File input = Files.writeString(Files.createTempFile(dir, "input", ".csv"), csv).toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exit = Launcher.run(process.toFile(), List.of(input), new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().toList());
		lines.add("exit " + exit);
		return lines;
	}

	static String p(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	@Test
	void theInitAndEveryReaderWriterAndLoopRefuse() throws Exception {
		assertThrows(Throwable.class, PluginInitCloudConnectivity::initPlugin);
		for (String key : List.of("amazon_s3_reader", "amazon_s3_writer", "amazon_s3_loop_files", "azure_blob_storage_reader",
				"azure_blob_storage_writer", "azure_blob_storage_loop_files", "azure_data_lake_reader", "azure_data_lake_writer",
				"azure_data_lake_loop_files", "google_storage_writer", "google_storage_loop_files", "dropbox_reader", "dropbox_writer")) {
			Throwable refusal = assertThrows(Throwable.class, () -> OperatorService.createOperator("cloud_connectivity:" + key), key);
			StringBuilder chain = new StringBuilder();
			for (Throwable t = refusal; t != null; t = t.getCause()) {
				chain.append(t).append('\n');
			}
			assertTrue(chain.toString().contains("GeneralSecurityException: No studio signature"), key + ": " + chain);
		}
		List<String> lines = run("amazon_s3_reader", "", "a\n1\n");
		assertTrue(lines.get(0).startsWith("Cannot read process: Cannot create operator cloud_connectivity:amazon_s3_reader"), lines.toString());
		assertEquals("exit 1", lines.get(lines.size() - 1));
	}

	@Test
	void salesForceRecordsAreCreatedAndUpdatedPerRow() throws Exception {
		String connection = p(ConnectionAdapterHandler.PARAMETER_CONNECTION_ENTRY, "//cloud_jobs/sf");
		requests.clear();
		assertEquals(List.of("Name,Size", "Acme,3", "Initech,?", "exit 0"),
				run("salesforce_writer", connection + p("object_name", "Account"), "Name,Size\nAcme,3\nInitech,\n"));
		assertEquals(List.of("POST /services/data/v52.0/sobjects/Account/ {\"Name\":\"Acme\",\"Size\":3.0}",
				"POST /services/data/v52.0/sobjects/Account/ {\"Name\":\"Initech\",\"Size\":null}"), requests);
		requests.clear();
		assertEquals("exit 0", run("salesforce_updater", connection + p("object_name", "Account"), "Id,Name\na01,Acme Corp\n").get(2));
		assertEquals(List.of("PATCH /services/data/v52.0/sobjects/Account/a01 {\"Name\":\"Acme Corp\"}"), requests);
		List<String> lines = run("salesforce_updater", connection + p("object_name", "Account"), "Name\nAcme\n");
		assertEquals("exit 1", lines.get(lines.size() - 1));
	}

	@Test
	void salesForceTestActionChecksTheToken() {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("cloud_connectivity:salesforce");
		for (String token : List.of("token-1", "wrong")) {
			ConnectionInformation connection = new com.solrevex.connection.ConnectionInformationBuilder(
					new com.solrevex.connection.configuration.ConnectionConfigurationBuilder("sf", "cloud_connectivity:salesforce")
							.withKeys(ConnectionAdapterHandler.GROUP, List.of(
									value("instance_url", "http://127.0.0.1:" + server.getAddress().getPort()), value("access_token", token),
									value("api_version", "v52.0"))).build()).build();
			assertEquals(token.equals("token-1") ? TestResult.Type.SUCCESS : TestResult.Type.FAILURE,
					handler.test(new TestExecutionContext<>(connection)).getType(), token);
		}
	}

	static com.solrevex.connection.configuration.ConfigurationParameter value(String key, String value) {
		return com.solrevex.connection.util.ParameterUtility.getCPBuilder(key).withValue(value).build();
	}

	@Test
	void zapierReceivesTheRowsAsAJsonArray() throws Exception {
		requests.clear();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hooks/catch/1/abc/";
		assertEquals("exit 0", run("trigger_zapier", p("zapier_url", url), "a,b\n1,x\n2,y\n").get(3));
		assertEquals(List.of("POST /hooks/catch/1/abc/ [{\"a\":1.0,\"b\":\"x\"},{\"a\":2.0,\"b\":\"y\"}]"), requests);
		assertEquals(List.of("The Zapier web hook failed: 500 [{\"errorCode\":\"INVALID_SESSION_ID\"}]", "exit 1"),
				run("trigger_zapier", p("zapier_url", url + "down"), "a\n1\n"));
	}
}
