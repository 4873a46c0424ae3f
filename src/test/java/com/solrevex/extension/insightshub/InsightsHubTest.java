/*
 * Stands up a local HTTPS server with its own certificate, plus a tunnelling proxy, then points
 * the JVM's HTTPS proxy and trust store at them. The hub clients and table builders can then be
 * called unchanged. answer plays every service: the token endpoint, asset lookups, series pages in
 * both sort orders, bulk and aggregate reads, import jobs that need two polls, data lake listings
 * and signed downloads. Each request is recorded in requests so tests can check paging. The series
 * holds 2500 points one second apart from START. start runs before any test, and stop restores the
 * socket factory and clears the properties.
 */
package com.solrevex.extension.insightshub;

import static com.solrevex.extension.LoopbackServers.causes;
import static com.solrevex.extension.LoopbackServers.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.extension.LoopbackTls;
import com.solrevex.extension.insightshub.client.AssetClient;
import com.solrevex.extension.insightshub.client.DataLakeClient;
import com.solrevex.extension.insightshub.client.TimeSeriesClient;
import com.solrevex.extension.insightshub.client.exception.InsightsAuthenticationException;
import com.solrevex.extension.insightshub.client.exception.InsightsConflictException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.data.AggregatesTableBuilder;
import com.solrevex.extension.insightshub.data.TimeSeriesTableBuilder;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobResponse;
import com.solrevex.extension.insightshub.ioobject.DataLakeStreamFileObject;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.I18N;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The platform's clients and table builders against a loopback HTTPS server. The code's addresses stay: the JVM's
 * proxy setting (https.proxyHost) points at a loopback proxy that tunnels to the server, whose certificate the JVM's
 * trust store setting trusts. The operators' base class refuses in its static block (its signature check), so the
 * jobs are run behind it through the clients the operators call.
 */
class InsightsHubTest {

	/**
	 * The only asset id the server knows; other ids in asset paths get 404.
	 */
	static final String ASSET = "0123456789abcdef0123456789abcdef";
	/**
	 * The token the server issues and then demands as Bearer on every data path; its claims carry
	 * the tenant and the client name.
	 */
	static final String TOKEN = jwt("{\"ten\":\"tenant1\",\"sub\":\"client1\"}");
	/**
	 * Epoch second of the first series point; every point is START + k for k from 0 to 2499.
	 */
	static final long START = Instant.parse("2024-03-01T00:00:00Z").getEpochSecond();
	/**
	 * Index-aligned with the values array in start and cleared by stop.
	 */
	static final String[] SETTINGS = { "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };

	@TempDir
	static Path dir;

	static HttpsServer server;
	static ServerSocket proxy;
	static SSLSocketFactory previousFactory;
	/**
	 * Copy-on-write, because server threads append while test threads read.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Poll counts per job id; they persist across tests in this class.
	 */
	static final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// The key store lives in the temp directory; its certificate names both host names the
		// clients call.
		Path store = dir.resolve("loopback.p12");
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(store.toFile(), "gateway.eu1.mindsphere.io",
				"dns:gateway.eu1.mindsphere.io,dns:tenant1.piam.eu1.mindsphere.io"));
		// Port 0 lets the system pick a free port; the backlog is 10.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", InsightsHubTest::answer);
		server.start();
		// The proxy tunnels connections to the server's port, so the clients keep their real host
		// names.
		proxy = LoopbackServers.tunnelTo(server.getAddress().getPort());
		String[] values = { "127.0.0.1", String.valueOf(proxy.getLocalPort()), store.toString(), LoopbackTls.PASSWORD, "PKCS12" };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		// Saved so that stop can put it back.
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection then trusts the loopback certificate through this context.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// Starts the platform in command-line mode; the first test checks the handler this
		// registers.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@AfterAll
	static void stop() throws Exception {
		proxy.close();
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	/**
	 * Header and claims, each URL-safe Base64 without padding, are joined by dots with a fixed
	 * third part.
	 */
	static String jwt(String claims) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
	}

	/**
	 * Points in [from, to) at most limit of them: temp is 20 + k % 10 plus .5, count is k, and
	 * state is on for even k. For example, from START+10 and to START+60 with limit 3 give k = 10,
	 * 11, 12.
	 */
	static String series(long from, long to, int limit, boolean latest) {
		List<String> items = new ArrayList<>();
		// With latest, the loop starts at the last point whatever from is, so it yields at most
		// that one point, and only when to lies beyond it.
		for (long t = latest ? START + 2499 : Math.max(from, START); t < Math.min(to, START + 2500) && items.size() < limit; t++) {
			long k = t - START;
			items.add("{\"_time\":\"" + Instant.ofEpochSecond(t) + "\",\"temp\":" + (20 + k % 10) + ".5,\"count\":" + k + ",\"state\":\""
					+ (k % 2 == 0 ? "on" : "off") + "\",\"temp_qc\":0}");
		}
		return "[" + String.join(",", items) + "]";
	}

	/**
	 * Rounds up to a whole second: START + 1999 s plus 1 ms becomes START + 2000, so a page
	 * starting just after a point begins at the next one.
	 */
	static long seconds(Map<String, String> q, String key, long otherwise) {
		// the next whole second (points lie on whole seconds)
		return q.containsKey(key) ? Instant.parse(q.get(key)).plusNanos(999_999_999).getEpochSecond() : otherwise;
	}

	static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = new java.util.HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				// A limit of 2 keeps any further equals sign inside the value.
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String host = exchange.getRequestHeaders().getFirst("Host");
		// The query is sorted by key through a TreeMap, so tests can match a fixed string for a
		// request.
		requests.add(exchange.getRequestMethod() + " " + host + path + " " + new java.util.TreeMap<>(q) + " " + body);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 200;
		String answer;
		if (path.equals("/oauth/token")) {
			// A token is granted only on tenant1's token host, with the client-credentials grant
			// and Basic auth for client1 and its password; anything else gets 401.
			boolean good = host.startsWith("tenant1.piam.") && body.contains("grant_type=client_credentials")
					&& ("Basic " + Base64.getEncoder().encodeToString("client1:secret1".getBytes(StandardCharsets.UTF_8))).equals(auth);
			status = good ? 200 : 401;
			answer = good ? "{\"access_token\":\"" + TOKEN + "\",\"token_type\":\"Bearer\",\"expires_in\":1799}" : "{\"message\":\"Bad credentials\"}";
		} else if (path.startsWith("/signed/")) {
			// Signed links need no token; the body is a marker followed by the file path, which
			// lets a test see which files were fetched.
			answer = "PAR1 " + path.substring("/signed/".length());
		} else if (!("Bearer " + TOKEN).equals(auth)) {
			status = 401;
			answer = "{\"errors\":[{\"message\":\"Token invalid\"}]}";
		} else if (path.equals("/api/assetmanagement/v3/assets")) {
			// The asset search finds the asset only when the filter mentions Pump 1; otherwise it
			// returns an empty page.
			answer = q.get("filter").contains("Pump 1") ? "{\"_embedded\":{\"assets\":[{\"assetId\":\"" + ASSET
					+ "\",\"name\":\"Pump 1\",\"typeId\":\"tenant1.PumpType\"}]},\"page\":{\"totalPages\":1}}" : "{\"page\":{\"totalPages\":0}}";
		} else if (path.equals("/api/assetmanagement/v3/assets/" + ASSET)) {
			answer = "{\"assetId\":\"" + ASSET + "\",\"name\":\"Pump 1\",\"typeId\":\"tenant1.PumpType\"}";
		} else if (path.equals("/api/assetmanagement/v3/assets/" + ASSET + "/aspects")) {
			// An empty body for the asset's aspects, which the client turns into its own not-found
			// error.
			answer = "";
		} else if (path.equals("/api/assetmanagement/v3/assettypes/tenant1.PumpType")) {
			answer = "{\"id\":\"tenant1.PumpType\",\"name\":\"PumpType\",\"aspects\":[{\"name\":\"Env\",\"aspectType\":{\"id\":"
					+ "\"tenant1.EnvType\",\"name\":\"EnvType\",\"variables\":[{\"name\":\"temp\",\"dataType\":\"DOUBLE\"},"
					+ "{\"name\":\"count\",\"dataType\":\"INT\"},{\"name\":\"state\",\"dataType\":\"STRING\"}]}}]}";
		} else if (path.equals("/api/iottimeseries/v3/timeseries/" + ASSET + "/Env") && "DESC".equals(q.get("sort"))) {
			// the latest points of the range first
			List<String> items = new ArrayList<>();
			// From the last point before to (at most START + 2499) down to from, until limit items
			// are collected; only count is sent.
			for (long t = Math.min(seconds(q, "to", Long.MAX_VALUE), START + 2500) - 1; t >= Math.max(seconds(q, "from", 0), START)
					&& items.size() < Integer.parseInt(q.get("limit")); t--) {
				items.add("{\"_time\":\"" + Instant.ofEpochSecond(t) + "\",\"count\":" + (t - START) + "}");
			}
			answer = "[" + String.join(",", items) + "]";
		} else if (path.equals("/api/iottimeseries/v3/timeseries/" + ASSET + "/Env")) {
			// Ascending reads default to 2000 points per page when no limit is given.
			answer = series(seconds(q, "from", 0), seconds(q, "to", Long.MAX_VALUE), Integer.parseInt(q.getOrDefault("limit", "2000")),
					"true".equals(q.get("latestValue")));
		} else if (path.equals("/api/iottsbulk/v3/timeseries") && q.get("entity").equals(ASSET)) {
			// Bulk reads return at most three points of the range.
			answer = "{\"records\":" + series(seconds(q, "from", 0), seconds(q, "to", 0), 3, false) + "}";
		} else if (path.equals("/api/iottsaggregates/v4/aggregates") && "hour".equals(q.get("intervalUnit"))) {
			// One hourly aggregate, for count only, with no last value.
			answer = "{\"aggregates\":[{\"starttime\":\"2024-03-01T00:00:00Z\",\"endtime\":\"2024-03-01T01:00:00Z\",\"count\":{\"average\":"
					+ "4.5,\"sum\":45,\"minvalue\":0,\"maxvalue\":9,\"countgood\":10,\"countuncertain\":0,\"countbad\":0,\"mintime\":"
					+ "\"2024-03-01T00:00:00Z\",\"sd\":2.87}}]}";
		} else if (path.equals("/api/datalake/v3/timeSeriesImportJobs")) {
			// A job named taken conflicts with 409; any other name creates job1 with 201.
			boolean taken = body.contains("\"name\":\"taken\"");
			status = taken ? 409 : 201;
			answer = taken ? "{\"message\":\"A job named taken exists\"}" : "{\"id\":\"job1\",\"status\":\"SUBMITTED\"}";
		} else if (path.equals("/api/datalake/v3/timeSeriesImportJobs/job1")) {
			// The first poll answers IN_PROGRESS and later ones SUCCESS, so a client must poll at
			// least twice.
			answer = "{\"id\":\"job1\",\"status\":\"" + (polls.computeIfAbsent("job1", k -> new AtomicInteger()).incrementAndGet() < 2
					? "IN_PROGRESS" : "SUCCESS") + "\"}";
		} else if (path.equals("/api/datalake/v3/objects") && q.get("path").equals("TSI/dest/" + ASSET + "/Env/")) {
			// Three day folders and a tmp folder, listed only for the dest folder of this asset
			// and aspect.
			String folder = "data/ten=tenant1/TSI/dest/" + ASSET + "/Env/";
			answer = "{\"objects\":{\"files\":[],\"folders\":[{\"key\":\"" + folder + "2024-03-01/\"},{\"key\":\"" + folder
					+ "2024-03-02/\"},{\"key\":\"" + folder + "2024-03-09/\"},{\"key\":\"" + folder + "tmp/\"}]}}";
		} else if (path.equals("/api/datalake/v3/generateDownloadObjectUrls")) {
			// Reads the first path value from the JSON body by string search; 8 is the length of
			// the "path":" marker.
			String file = body.substring(body.indexOf("\"path\":\"") + 8, body.indexOf("\"", body.indexOf("\"path\":\"") + 8));
			// The signed URL points back through the same host, so the download also passes the
			// proxy to this server.
			answer = "{\"objectUrls\":[{\"signedUrl\":\"https://gateway.eu1.mindsphere.io/signed" + file + "\",\"path\":\"" + file + "\"}]}";
		} else {
			// Anything else gets 404, such as an unknown asset id or the folder elsewhere.
			status = 404;
			answer = "{\"message\":\"Not found: " + path + "\"}";
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		LoopbackServers.send(exchange, status, answer);
	}

	static InsightsCredentials credentials() {
		return new InsightsCredentials("tenant1", "client1", "secret1");
	}

	@Test
	void startRegistersTheConnectionAndRefusesTheOperators() throws Exception {
		// start has registered this configurator under the type cloud-insights.
		assertInstanceOf(com.solrevex.extension.insightshub.connection.InsightsConnectionConfigurator.class,
				ConnectionHandlerRegistry.getInstance().getHandler("cloud-insights"));
		for (String key : List.of("read_time_series", "time_series_bulk_import")) {
			// Creating either operator fails, and the plugin init class appears somewhere in the
			// cause chain.
			String causes = causes(assertThrows(Throwable.class, () -> OperatorService.createOperator("insights_hub:" + key)));
			assertTrue(causes.contains("PluginInitInsightsHub"), causes);
		}
	}

	static ConnectionInformation connection(String tenant, String username, String password) {
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("insights", "cloud-insights").withKeys("basic", List.of(
				ParameterUtility.getCPBuilder("tenant", false).withValue(tenant).build(),
				ParameterUtility.getCPBuilder("username", false).withValue(username).build(),
				ParameterUtility.getCPBuilder("password", true).withValue(password).build())).build()).build();
	}

	@Test
	void connectionTestGetsAToken() {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("cloud-insights");
		// The right login gets a token, so the test succeeds.
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(connection("tenant1", "client1", "secret1"))).getType());
		TestResult refused = handler.test(new TestExecutionContext<>(connection("tenant1", "client1", "wrong")));
		// A wrong password gets 401 from the token endpoint, which the handler reports as
		// connection_failed.
		assertEquals(List.of(TestResult.Type.FAILURE, "test.connection_failed"), List.of(refused.getType(), refused.getMessageKey()));
		assertEquals("The connection test failed: Failed to acquire access token for tenant tenant1",
				I18N.getGUIMessage("gui.label.connection." + refused.getMessageKey(), refused.getArguments().toArray()));
		// A username with an inner space fails validation rather than the connection test.
		TestResult invalid = handler.test(new TestExecutionContext<>(connection("tenant1", "client 1", "secret1")));
		assertEquals(List.of(TestResult.Type.FAILURE, "validation.failed"), List.of(invalid.getType(), invalid.getMessageKey()));
	}

	@Test
	void connectionTestTakesSpacesAroundTheNamesAndSymbolsInThePassword() {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("cloud-insights");
		// Succeeds because the server accepts only the exact tenant host and client1, so the
		// spaces are dropped before the request.
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(connection(" tenant1 ", "client1 ", "secret1"))).getType());
		// the password reaches the token request, which refuses it
		assertEquals("test.connection_failed", handler.test(new TestExecutionContext<>(connection("tenant1", "client1", "p!ss w"))).getMessageKey());
	}

	@Test
	void rawReadAcrossPagesTypedByTheAspect() throws Exception {
		AssetClient assets = new AssetClient(credentials());
		assertEquals(ASSET, assets.getAssetId("Pump 1"));
		assertEquals("Env", assets.getAspectName(ASSET, "tenant1.EnvType"));
		AssetTypeResourceAllOfAspects aspect = assets.getAssetTypeResourceAspect(ASSET, "Env");
		List<com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem> items = new TimeSeriesClient(credentials())
				.retrieveTimeSeriesData(ASSET, "Env", "2024-03-01T00:00:00Z", "2024-03-01T01:00:00Z", null, null, "ASC", false);
		Table table = TimeSeriesTableBuilder.buildTimeseriesTable(items, aspect);

		// 2500 rows over pages of 2000: the first covers START to START + 1999, and the second
		// starts 1 ms later, rounded to START + 2000, for the last 500.
		assertEquals(2500, table.height());
		assertEquals(List.of("_time", "temp", "count", "state", "temp_qc"), table.labels());
		// Types follow the aspect's variables: DOUBLE gives REAL, INT gives INTEGER_53_BIT and
		// STRING gives NOMINAL; temp_qc, which the aspect lacks, also comes out REAL.
		assertEquals(List.of(Column.TypeId.DATE_TIME, Column.TypeId.REAL, Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL,
				Column.TypeId.REAL), table.labels().stream().map(l -> table.column(l).type().id()).toList());
		// k = 0 gives 20.5 and k = 1 gives 21.5.
		assertEquals(List.of(20.5, 21.5), column(table, "temp").subList(0, 2));
		// Row 2499 is START + 2499 s, that is 41 min 39 s after the first point.
		assertEquals(Instant.parse("2024-03-01T00:41:39Z"), column(table, "_time").get(2499));
		// the second page starts a millisecond after the last point of the first
		assertTrue(requests.stream().anyMatch(r -> r.contains("/Env {from=2024-03-01T00:33:19.001Z, limit=2000, sort=ASC, to=2024-03-01T01:00:00Z}")),
				requests.toString());
	}

	@Test
	void latestBulkAndAggregateReads() throws Exception {
		TimeSeriesClient client = new TimeSeriesClient(credentials());
		AssetTypeResourceAllOfAspects aspect = new AssetClient(credentials()).getAssetTypeResourceAspect(ASSET, "Env");
		Table latest = TimeSeriesTableBuilder.buildTimeseriesTable(
				client.retrieveTimeSeriesData(ASSET, "Env", null, null, null, null, null, true), aspect);
		// The latest read returns only the last point, whose count is 2499.
		assertEquals(List.of(2499.0), column(latest, "count"));

		Table bulk = TimeSeriesTableBuilder.buildTimeseriesTable(
				client.retrieveBulkTimeSeriesData(ASSET, "Env", "2024-03-01T00:00:10Z", "2024-03-01T00:01:00Z", null, null), aspect);
		// START + 10 to START + 60, capped by the server at three points: counts 10, 11 and 12.
		assertEquals(List.of(10.0, 11.0, 12.0), column(bulk, "count"));
		assertEquals(Instant.parse("2024-03-01T00:00:10Z"), column(bulk, "_time").get(0));

		Table aggregates = AggregatesTableBuilder.buildAggregatesV4Table(client.retrieveAggregatesV4(ASSET, "Env",
				"2024-03-01T00:00:00Z", "2024-03-01T01:00:00Z", 1, "hour", null, null), aspect);
		// The end time column comes from the aggregate's endtime.
		assertEquals(List.of(Instant.parse("2024-03-01T01:00:00Z")), column(aggregates, "endtime"));
		// count is an INT variable: its values in integer columns
		assertEquals(Column.TypeId.INTEGER_53_BIT, aggregates.column("count_sum").type().id());
		// Sum 45, countgood 10 and sd 2.87, taken straight from the answer.
		assertEquals(List.of(45.0, 10.0, 2.87), List.of(column(aggregates, "count_sum").get(0), column(aggregates, "count_countgood").get(0),
				column(aggregates, "count_sd").get(0)));
		// The answer has no last value, so that cell is NaN.
		assertTrue(Double.isNaN((Double) column(aggregates, "count_lastvalue").get(0)));
	}

	@Test
	void descendingRawReadPagesBackAcrossTheRange() throws Exception {
		List<com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem> items = new TimeSeriesClient(credentials())
				.retrieveTimeSeriesData(ASSET, "Env", "2024-03-01T00:00:00Z", "2024-03-01T01:00:00Z", null, null, "DESC", false);
		// The pages run newest first until all 2500 points are read.
		assertEquals(2500, items.size());
		assertEquals(List.of(Instant.ofEpochSecond(START + 2499), Instant.ofEpochSecond(START)),
				List.of(items.get(0).getTime().toInstant(), items.get(2499).getTime().toInstant()));
	}

	@Test
	void integerPropertyKeepsAFractionalAverage() throws Exception {
		Table aggregates = AggregatesTableBuilder.buildAggregatesV4Table(new TimeSeriesClient(credentials()).retrieveAggregatesV4(ASSET,
				"Env", "2024-03-01T00:00:00Z", "2024-03-01T01:00:00Z", 1, "hour", null, null),
				new AssetClient(credentials()).getAssetTypeResourceAspect(ASSET, "Env"));
		// The average of 4.5 stays fractional even though count is an INT variable.
		assertEquals(List.of(4.5), column(aggregates, "count_average"));
	}

	@Test
	void bulkImportWaitsForTheJobAndFindsItsDayFiles() throws Exception {
		TimeSeriesClient client = new TimeSeriesClient(credentials());
		ImportJobResponse job = client.createImportJob("import-1", "dest", null, List.of("Env"), List.of(ASSET),
				"2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z");
		// Returns only once the job reports SUCCESS, which takes two polls.
		assertEquals(ImportJobResponse.StatusEnum.SUCCESS, client.pollJobStatus(job.getId(), 10));
		List<DataLakeStreamFileObject> files = new DataLakeClient(credentials()).discoverImportJobFiles("dest", ASSET, "Env",
				LocalDate.parse("2024-03-01"), LocalDate.parse("2024-03-03"));
		List<String> contents = new ArrayList<>();
		for (DataLakeStreamFileObject file : files) {
			try (InputStream in = file.openStream()) {
				contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Only the two day folders inside the range yield files; the later day and the tmp folder
		// yield none.
		assertEquals(List.of("PAR1 TSI/dest/" + ASSET + "/Env/2024-03-01/day.parquet", "PAR1 TSI/dest/" + ASSET + "/Env/2024-03-02/day.parquet"),
				contents);
	}

	@Test
	void aFailedListingOfTheImportFolderIsNoEmptyRange() {
		// A 404 on the folder listing surfaces as an exception, not as an empty list.
		assertThrows(InsightsNotFoundException.class, () -> new DataLakeClient(credentials()).discoverImportJobFiles("elsewhere", ASSET,
				"Env", LocalDate.parse("2024-03-01"), LocalDate.parse("2024-03-03")));
	}

	@Test
	void errorAnswersGiveTheirExceptions() throws Exception {
		// The constructor already requests a token, so a wrong password fails at construction.
		assertThrows(InsightsAuthenticationException.class, () -> new TimeSeriesClient(new InsightsCredentials("tenant1", "client1", "no")));
		TimeSeriesClient client = new TimeSeriesClient(credentials());
		// The 409 answer becomes a conflict exception carrying the answer's message text.
		InsightsConflictException conflict = assertThrows(InsightsConflictException.class,
				() -> client.createImportJob("taken", "dest", null, List.of("Env"), List.of(ASSET), null, null));
		assertEquals("A job named taken exists", conflict.getMessage());
		// An unknown asset id gets 404, which becomes the not-found exception.
		assertThrows(InsightsNotFoundException.class, () -> new AssetClient(credentials()).getAllAssetTypeResourceAspects("ffffffffffffffffffffffffffffffff"));
		// an answer without aspects is the client's own not-found error
		InsightsNotFoundException none = assertThrows(InsightsNotFoundException.class, () -> new AssetClient(credentials()).getAssetAspects(ASSET));
		assertEquals("Aspects not found: " + ASSET, none.getMessage());
	}
}
