package com.solrevex.extension.splunk.operator.splunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.I18N;
import com.splunk.CollectionArgs;
import com.splunk.Event;
import com.splunk.HttpException;
import com.splunk.HttpService;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The Splunk connection and search against a Splunk management API stand-in on loopback HTTPS (its certificate made
 * here and trusted through the JVM's trust store setting). The operator's own class is refused by the signature check,
 * so its search is followed through the pieces it uses.
 */
class SplunkTest {

	@TempDir
	static Path dir;

	private static HttpsServer server;

	private static final AtomicInteger LOGINS = new AtomicInteger();

	private static final List<Map<String, String>> SEARCHES = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		Path keys = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias",
				"splunk", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
						.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys.toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("splunk", keyStore.getCertificate("splunk"));
		Path trustFile = dir.resolve("trust.p12");
		try (OutputStream out = new FileOutputStream(trustFile.toFile())) {
			trust.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/services/auth/login", SplunkTest::login);
		server.createContext("/services/search/jobs", SplunkTest::search);
		server.createContext("/services/configs/conf-limits/restapi", exchange -> answer(exchange, 200,
				"<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:s=\"http://dev.splunk.com/ns/rest\"><entry>"
						+ "<title>restapi</title><content type=\"text/xml\"><s:dict><s:key name=\"maxresultrows\">2</s:key>"
						+ "<s:key name=\"eai:acl\"><s:dict><s:key name=\"app\">system</s:key></s:dict></s:key>"
						+ "</s:dict></content></entry></feed>"));
		server.start();
		// as PluginInitSplunk.initPlugin does, which the signature check keeps from running
		HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
		ConnectionHandlerRegistry.getInstance().registerHandler(new SplunkConfigurator());
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/** A session key per login of admin/secret; anything else is refused with 401. */
	private static void login(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = form(exchange);
		if ("admin".equals(form.get("username")) && "secret".equals(form.get("password"))) {
			answer(exchange, 200, "<response><sessionKey>key" + LOGINS.incrementAndGet() + "</sessionKey></response>");
		} else {
			answer(exchange, 401, "<response><messages><msg type=\"WARN\">Login failed</msg></messages></response>");
		}
	}

	/** Five events, of which the page that count and offset ask for is sent. */
	private static void search(HttpExchange exchange) throws java.io.IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Splunk key")) {
			answer(exchange, 401, "<response><messages><msg type=\"WARN\">call not properly authenticated</msg></messages></response>");
			return;
		}
		Map<String, String> form = form(exchange);
		synchronized (SEARCHES) {
			SEARCHES.add(form);
		}
		int offset = Integer.parseInt(form.get("offset"));
		int count = Integer.parseInt(form.get("count"));
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n\n\n<results preview='0'>\n"
				+ "<meta>\n<fieldOrder>\n<field>_serial</field>\n<field>_time</field>\n<field>host</field>\n</fieldOrder>\n</meta>\n");
		for (int i = offset; i < Math.min(5, offset + count); i++) {
			xml.append("<result offset='").append(i).append("'>\n<field k='_serial'><value><text>").append(i)
					.append("</text></value></field>\n<field k='_time'><value><text>2024-03-0").append(i + 1)
					.append("T10:00:00.000+00:00</text></value></field>\n<field k='host'><v xml:space='preserve'>web")
					.append(i % 2).append("</v></field>\n</result>\n");
		}
		answer(exchange, 200, xml.append("</results>\n").toString());
	}

	private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> values(String password, int port) {
		return Map.of(SplunkConfigurator.PARAMETER_HOST, "127.0.0.1", SplunkConfigurator.PARAMETER_PORT, "" + port,
				SplunkConfigurator.PARAMETER_USERNAME, "admin", SplunkConfigurator.PARAMETER_PASSWORD, password);
	}

	/** The connection as the operator gets it: made by the registered handler from the stored values. */
	private static SplunkConnection connection(String password) throws Exception {
		return (SplunkConnection) com.solrevex.connection.adapter.ConnectionAdapterHandler.getHandler("splunk")
				.create(values(password, server.getAddress().getPort()));
	}

	@Test
	void searchReadsThePagesTheServerSends() throws Exception {
		Service service = connection("secret").login();
		// without pagination the operator pages by the server's maxresultrows
		int pageSize = Integer.parseInt((String) service.getConfs().get("limits").get("restapi").get("maxresultrows"));
		assertEquals(2, pageSize);
		List<String> rows = new ArrayList<>();
		int offset = 0;
		int hits = pageSize;
		while (hits == pageSize) {
			CollectionArgs args = new CollectionArgs();
			args.setOffset(offset);
			args.setCount(pageSize);
			args.put("earliest_time", "2024-03-01T00:00:00.000Z");
			hits = 0;
			try (InputStream in = service.oneshotSearch("search index=main", args);
					InputStream wrapper = new SplunkExampleSource.SplunkWrapperInputStream(in);
					CloseableResultsReaderXml reader = new CloseableResultsReaderXml(wrapper)) {
				assertEquals(List.of("_serial", "_time", "host"), new ArrayList<>(reader.getFields()));
				for (Event event : reader) {
					hits++;
					rows.add(event.get("_serial") + " " + event.get("_time") + " " + event.get("host"));
				}
			}
			offset += pageSize;
		}
		assertEquals(List.of("0 2024-03-01T10:00:00.000+00:00 web0", "1 2024-03-02T10:00:00.000+00:00 web1",
				"2 2024-03-03T10:00:00.000+00:00 web0", "3 2024-03-04T10:00:00.000+00:00 web1",
				"4 2024-03-05T10:00:00.000+00:00 web0"), rows);
		Map<String, String> last = SEARCHES.get(SEARCHES.size() - 1);
		assertEquals("search index=main", last.get("search"));
		assertEquals("oneshot", last.get("exec_mode"));
		assertEquals("4", last.get("offset"));
		assertEquals("2024-03-01T00:00:00.000Z", last.get("earliest_time"));
	}

	@Test
	void wrapperHandsNonAsciiTextToTheReaderAsUtf8() throws Exception {
		String xml = "<?xml version='1.0' encoding='UTF-8'?>\n\n<results preview='0'>\n<meta>\n<fieldOrder>\n<field>host</field>\n"
				+ "</fieldOrder>\n</meta>\n<result offset='0'>\n<field k='host'><v>Z\u00fcrich \u20ac</v></field>\n</result>\n</results>\n";
		try (CloseableResultsReaderXml reader = new CloseableResultsReaderXml(new SplunkExampleSource.SplunkWrapperInputStream(
				new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))) {
			assertEquals("Z\u00fcrich \u20ac", reader.iterator().next().get("host"));
		}
	}

	@Test
	void loginKeepsTheSessionUntilCleanUpOrOtherCredentials() throws Exception {
		SplunkConnection connection = connection("secret");
		int before = LOGINS.get();
		Service first = connection.login();
		assertSame(first, connection.login());
		assertEquals(before + 1, LOGINS.get());
		connection.cleanUp();
		Service second = connection.login();
		assertNotSame(first, second);
		assertEquals(before + 2, LOGINS.get());
		// a refused login (the operator's splunk.splunk_login_failure) leaves no session behind
		connection.configure(values("wrong", server.getAddress().getPort()));
		HttpException refused = assertThrows(HttpException.class, connection::login);
		assertEquals(401, refused.getStatus());
		assertEquals("Login failed", refused.getDetail());
	}

	@Test
	void testActionOfTheStoredConnection() throws Exception {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("splunk:splunk");
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(TestResult.Type.SUCCESS, test(handler, "secret", server.getAddress().getPort()).getType());
		TestResult wrong = test(handler, "wrong", server.getAddress().getPort());
		assertEquals(TestResult.Type.FAILURE, wrong.getType());
		assertEquals(I18N.getGUIMessage("configurable.action.splunk.test_connection.login_failure.label"), wrong.getMessageKey());
		TestResult unreachable = test(handler, "secret", closed);
		assertEquals(TestResult.Type.FAILURE, unreachable.getType());
		assertTrue(unreachable.getMessageKey().startsWith("Cannot connect to Splunk: "), unreachable.getMessageKey());
	}

	private static TestResult test(ConnectionHandler handler, String password, int port) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		values(password, port).forEach((key, value) -> parameters.add(new ConfigurationParameterImpl(key, value, false, null, true)));
		ConnectionInformation information = new ConnectionInformationBuilder(
				new ConnectionConfigurationBuilder("splunk", handler.getType()).withKeys(com.solrevex.connection.adapter.ConnectionAdapterHandler.GROUP, parameters).build()).build();
		return handler.test(new TestExecutionContext<>(information));
	}

	@Test
	void startReportsTheRefusalAndTheOperatorCannotBeMade() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("splunk") && e.isRefused()));
		// the operator's own static block runs the check again
		OperatorCreationException error = assertThrows(OperatorCreationException.class,
				() -> OperatorService.createOperator("splunk:read_splunk"));
		String causes = "";
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		assertTrue(causes.contains("com.solrevex.extension.splunk.PluginInitSplunk"), causes);
	}
}
