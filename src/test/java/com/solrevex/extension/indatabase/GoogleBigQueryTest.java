package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryClient;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.actions.ActionResult;
import com.sun.net.httpserver.HttpServer;

/**
 * The BigQuery client of a stored Google service connection, pointed by its setting at a loopback server that also
 * hands out the service account's token.
 */
class GoogleBigQueryTest {

	static HttpServer google;

	@BeforeAll
	static void start() throws Exception {
		google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		google.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getRequestBody().readAllBytes();
			String reply = "{\"error\":{\"code\":401,\"message\":\"no credentials\"}}";
			int status = 401;
			if (path.equals("/token")) {
				status = 200;
				reply = "{\"access_token\":\"bq-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
			} else if (auth.equals("Bearer bq-token") && path.equals("/bigquery/v2/projects/p1/datasets")) {
				status = 200;
				reply = "{\"kind\":\"bigquery#datasetList\",\"datasets\":[{\"kind\":\"bigquery#dataset\",\"id\":\"p1:s\","
						+ "\"datasetReference\":{\"projectId\":\"p1\",\"datasetId\":\"s\"}}]}";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		google.start();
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
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\\n-----END PRIVATE KEY-----\\n";
		String key = "{\"type\":\"service_account\",\"project_id\":\"p1\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
				+ "\",\"client_email\":\"sa@p1.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:"
				+ google.getAddress().getPort() + "/token\"}";
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(Map.of("use_service_account", "true", "private_key_file_content", key, "project_id", "p1", "services", "B"));
		ActionResult result = GoogleBigQueryService.INSTANCE.createClient(connection, GoogleBigQueryClient.class).getTestAction().doWork();
		assertEquals(ActionResult.Result.SUCCESS, result.getResult(), result.getMessage());
	}
}
