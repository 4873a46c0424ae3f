package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.io.TempDir;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryClient;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryProvider;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryRunner;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;
import com.sun.net.httpserver.HttpServer;

/**
 * The BigQuery client of a stored Google service connection, pointed by its setting at a loopback server that also
 * hands out the service account's token.
 */
class GoogleBigQueryTest {

	static final List<String> QUERIES = new CopyOnWriteArrayList<>();
	static HttpServer google;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		google.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
					? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String reply = "{\"error\":{\"code\":401,\"message\":\"no credentials\"}}";
			int status = 401;
			if (path.equals("/token")) {
				status = 200;
				reply = "{\"access_token\":\"bq-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
			} else if (auth.equals("Bearer bq-token") && path.equals("/bigquery/v2/projects/p1/datasets")) {
				status = 200;
				reply = "{\"kind\":\"bigquery#datasetList\",\"datasets\":[{\"kind\":\"bigquery#dataset\",\"id\":\"p1:s\","
						+ "\"datasetReference\":{\"projectId\":\"p1\",\"datasetId\":\"s\"}}]}";
			} else if (auth.equals("Bearer bq-token") && path.startsWith("/bigquery/v2/projects/p1/")) {
				status = 200;
				if (body.contains("\"query\"")) {
					QUERIES.add(body);
				}
				String job = path.replaceAll(".*/(jobs|queries)/?", "");
				if (job.isEmpty()) {
					job = body.replaceAll("(?s).*\"jobId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
				}
				reply = "{\"kind\":\"bigquery#job\",\"jobComplete\":true,\"status\":{\"state\":\"DONE\"},\"jobReference\":{\"projectId\":\"p1\",\"jobId\":\""
						+ job + "\"},\"configuration\":{\"query\":{\"query\":\"q\",\"destinationTable\":{\"projectId\":\"p1\",\"datasetId\":\"tmp\",\"tableId\":\"t\"}}},\"schema\":{\"fields\":[{\"name\":\"id\",\"type\":\"INTEGER\"},"
						+ "{\"name\":\"name\",\"type\":\"STRING\"}]},\"totalRows\":\"2\",\"rows\":[{\"f\":[{\"v\":\"3\"},{\"v\":\"plum\"}]},"
						+ "{\"f\":[{\"v\":\"4\"},{\"v\":\"fig\"}]}]}";
			}
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			LoopbackServers.send(exchange, status, reply);
		});
		google.start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\\n-----END PRIVATE KEY-----\\n";
		key = "{\"type\":\"service_account\",\"project_id\":\"p1\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
				+ "\",\"client_email\":\"sa@p1.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:"
				+ google.getAddress().getPort() + "/token\"}";
		ParameterService.setParameterValue(GoogleBigQueryClient.PROPERTY_ROOT_URL, "http://127.0.0.1:" + google.getAddress().getPort());
		GoogleServiceRegistry.registerService(GoogleBigQueryService.INSTANCE);
	}

	@AfterAll
	static void stop() {
		ParameterService.setParameterValue(GoogleBigQueryClient.PROPERTY_ROOT_URL, "");
		google.stop(0);
	}

	@Test
	void testActionSignsInWithTheConnectionsServiceAccountKey() throws Exception {
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(Map.of("use_service_account", "true", "private_key_file_content", key, "project_id", "p1", "services", "B"));
		ActionResult result = GoogleBigQueryService.INSTANCE.createClient(connection, GoogleBigQueryClient.class).getTestAction().doWork();
		assertEquals(ActionResult.Result.SUCCESS, result.getResult(), result.getMessage());
	}

	@Test
	void aNestOnTheStoredConnectionRunsItsQueryAsAJob(@TempDir Path dir) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what cloud connectivity's refused init registers
		ConnectionHandlerRegistry.getInstance().registerHandler(new GoogleServiceConnectionConfigurator());
		LocalRepository repository = new LocalRepository("indb_bigquery", Files.createDirectories(dir.resolve("repo")).toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		List<ConfigurationParameter> values = List.of(value("use_service_account", "true"), value("private_key_file_content", key),
				value("project_id", "p1"), value("services", "B"));
		repository.storeConnection(new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("bq",
				"cloud_connectivity:google-cloud-storage").withKeys("basic", values).build()).build(), "/bq");
		List<ExampleSet> result = InDatabaseProcessingTest.results(InDatabaseProcessingTest.nestProcess(
				InDatabaseProcessingTest.param("connection_entry", "//indb_bigquery/bq"),
				"<operator class=\"in_database_processing:retrieve\" name=\"Retrieve\">" + InDatabaseProcessingTest.param("schema_name", "s")
						+ InDatabaseProcessingTest.param("table_name", "items") + "</operator>"
						+ InDatabaseProcessingTest.connect("Retrieve", "example set output", null, "example set 1"), 1).run());
		assertEquals(List.of("id,name", "3,plum", "4,fig"), InDatabaseProcessingTest.rows(result.get(0)));
		assertTrue(QUERIES.stream().anyMatch(q -> q.contains("`s`.`items`")), QUERIES.toString());
	}

	@Test
	void aNestOnAPredefinedBigQueryConnection() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		GoogleBigQueryConnection predefined = new GoogleBigQueryConnection();
		predefined.setName("bq_predefined");
		predefined.configure(Map.of("use_service_account", "true", "private_key_file_content", key, "project_id", "p1"));
		ConfigurationManager.getInstance().store(predefined);
		List<ExampleSet> result = InDatabaseProcessingTest.results(InDatabaseProcessingTest.nestProcess(
				InDatabaseProcessingTest.param("connection_source", "predefined (legacy)") + InDatabaseProcessingTest.param("connection", "bq_predefined"),
				"<operator class=\"in_database_processing:retrieve\" name=\"Retrieve\">" + InDatabaseProcessingTest.param("schema_name", "s")
						+ InDatabaseProcessingTest.param("table_name", "fruit") + "</operator>"
						+ InDatabaseProcessingTest.connect("Retrieve", "example set output", null, "example set 1"), 1).run());
		assertEquals(List.of("id,name", "3,plum", "4,fig"), InDatabaseProcessingTest.rows(result.get(0)));
		assertTrue(QUERIES.stream().anyMatch(q -> q.contains("`s`.`fruit`")), QUERIES.toString());
	}

	@Test
	void aStopBeforeTheFirstJobCancelsNothing() throws Exception {
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(Map.of("use_service_account", "true", "private_key_file_content", key, "project_id", "p1", "services", "B"));
		GoogleBigQueryRunner runner = new GoogleBigQueryRunner(CachedDatabaseHandler.getOrCreateBigQueryConnection(connection, null, GoogleBigQueryProvider.INSTANCE));
		assertDoesNotThrow(runner::cancel);
	}

	private static ConfigurationParameter value(String name, String value) {
		return new ConfigurationParameterBuilder(name, false).withValue(value).build();
	}
}
