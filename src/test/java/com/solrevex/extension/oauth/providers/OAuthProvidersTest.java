/*
 * Starts a JDK HttpServer on a loopback port that records each request in REQUESTS and answers as
 * a token endpoint. It also starts the launcher and adds a LocalRepository under target holding
 * one OAuth client connection, "sf". Tests build provider instances through OAuthProviderDiscovery
 * with parameter maps from client(), then call authorize, code exchange and refresh, checking both
 * the returned tokens and the request the server recorded. Others drive the flow dialog and the
 * connection windows on the Swing event thread, while signIn answers the flow dialog from a second
 * thread. REQUESTS is shared and only appended to, so checks read the last entry or an index taken
 * before the call.
 */
package com.solrevex.extension.oauth.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.gui.ConnectionEditDialog;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.ValueProviderGUIRegistry;
import com.solrevex.connection.oauth.PKCEGenerator;
import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.client.OauthClient;
import com.solrevex.connection.oauth.exception.AuthorizationException;
import com.solrevex.connection.oauth.gui.OAuthFlowDialog;
import com.solrevex.connection.oauth.provider.OAuthDatabricksProvider;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OAuthSnowflakeProvider;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderImpl;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.oauth.providers.connection.CombinedOauthValueProviderHandler;
import com.solrevex.extension.oauth.providers.connection.OAuthClientConnectionHandler;
import com.solrevex.extension.oauth.providers.repository.RepositoryOauthClientReader;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.I18N;
import com.sun.net.httpserver.HttpServer;

/**
 * The OAuth providers extension after the start has run its hooks, against a loopback token server: code exchanges
 * answer with a token named after the code and a refresh token, refreshes with "refreshed-" and the refresh token;
 * the code "bad" is refused. JDBC connections that get their token from the value provider reach the loopback
 * PostgreSQL that .ci/run starts.
 */
class OAuthProvidersTest {

	/**
	 * The provider type strings are read from the provider classes rather than written out.
	 */
	private static final String SNOWFLAKE = OAuthSnowflakeProvider.TYPE;
	private static final String DATABRICKS = OAuthDatabricksProvider.TYPE;

	/** Each request: its path, Authorization header and form values. */
	private static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();

	private static HttpServer server;
	private static String base;
	/**
	 * Registered with the RepositoryManager in start() and removed again in stop().
	 */
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 makes HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The form body is parsed first, and "path" and "authorization" are added afterwards,
			// so those two keys always hold the server's values.
			Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			request.put("path", exchange.getRequestURI().getPath());
			// String.valueOf turns a missing header into the text "null"; the DATABRICKS exchange
			// test checks for exactly that.
			request.put("authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			// Handlers run on the server's thread while tests read the list, so REQUESTS is a
			// CopyOnWriteArrayList.
			REQUESTS.add(request);
			// Trace: code "bad" gets invalid_grant. grant_type refresh_token with refresh_token=r1
			// gets "refreshed-r1" and no new refresh token. Any other request with code c1 gets
			// "token-c1", refresh token "r1", expires_in 600 and type Bearer.
			String body = "bad".equals(request.get("code")) ? "{\"error\":\"invalid_grant\"}"
					: "refresh_token".equals(request.get("grant_type"))
							? "{\"access_token\":\"refreshed-" + request.get("refresh_token") + "\",\"expires_in\":600}"
							: "{\"access_token\":\"token-" + request.get("code") + "\",\"refresh_token\":\"r1\",\"expires_in\":600,"
									+ "\"token_type\":\"Bearer\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The status is 400 for "bad" and 200 otherwise; the length is the UTF-8 byte count,
			// not the character count.
			exchange.sendResponseHeaders("bad".equals(request.get("code")) ? 400 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The directory is created under "target", relative to the working directory, and is not
		// deleted afterwards.
		Path root = Files.createTempDirectory(new File("target").toPath(), "oauth-repo");
		Files.createDirectories(root.resolve("Connections"));
		Files.createDirectories(root.resolve("dbs"));
		// This file becomes the client "sf" in the Connections folder, which the reader and the
		// value provider's "sf" path find. Its oauth_url ends in a slash.
		Files.writeString(root.resolve("Connections/sf.conninfo"), "type = oauth_providers:oauth_client\n"
				+ "basic.provider_type = " + SNOWFLAKE + "\nbasic.oauth_url = " + base + "/sf/\nbasic.client_id = id\n"
				+ "basic.client_secret = secret\nbasic.redirect_url = http://localhost/back\n");
		repository = new LocalRepository("OAuth", root.toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
	}

	@AfterAll
	static void stop() {
		RepositoryManager.getInstance(null).removeRepository(repository);
		server.stop(0);
	}

	/**
	 * Splits on "&" and at each pair's first "=", decoding only the value; every pair must contain
	 * "=". An empty body gives an empty map.
	 */
	private static Map<String, String> form(String body) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
			int eq = pair.indexOf('=');
			values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	/**
	 * The raw query is used so that form() does the only URL decoding.
	 */
	private static Map<String, String> query(String address) {
		return form(URI.create(address).getRawQuery());
	}

	/**
	 * Reads the most recent request; it throws if the server has received nothing yet.
	 */
	private static Map<String, String> lastRequest() {
		return REQUESTS.get(REQUESTS.size() - 1);
	}

	/**
	 * Builds a plain parameter with the given name and value. jdbcConnection uses the same
	 * constructor with "oauth", the value provider's first argument, in the fourth place for its
	 * token parameter.
	 */
	private static ConfigurationParameter value(String name, String value) {
		return new ConfigurationParameterImpl(name, value, false, null, true);
	}

	/** An OAuth client connection of the provider type with the values. */
	private static ConnectionInformation client(String providerType, Map<String, String> values) {
		// provider_type comes first, then the given values in map order, all in group "basic" of a
		// connection named "c".
		List<ConfigurationParameter> basic = new ArrayList<>(List.of(value("provider_type", providerType)));
		values.forEach((k, v) -> basic.add(value(k, v)));
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("c", OAuthClientConnectionHandler.TYPE)
				.withKeys("basic", basic).build()).build();
	}

	/** The Databricks provider's values with their defaults (a fresh state and PKCE pair), as the dialog stores them. */
	private static Map<String, String> databricksValues() {
		// Each call copies every parameter's default value. It then points oauth_url at the
		// loopback server's /oidc/ path with its trailing slash.
		Map<String, String> values = new LinkedHashMap<>();
		OAuthProviderDiscovery.instantiateProvider(DATABRICKS).getParameterDefinition().forEach(p -> values.put(p.getName(), p.getValue()));
		values.put("oauth_url", base + "/oidc/");
		return values;
	}

	private static OauthValueProvider provider(String type, ConnectionInformation client) {
		// Creates a fresh provider instance and hands it the client connection's key map, from
		// which getDtoFromParameters reads.
		OauthValueProvider provider = OAuthProviderDiscovery.instantiateProvider(type);
		provider.setCPParameterMap(client.getConfiguration().getKeyMap());
		return provider;
	}

	@Test
	void hooksRegisterConnectionTypeValueProviderAndProviders() {
		// One key string is used both for the connection handler and for the value-provider
		// handler.
		assertSame(OAuthClientConnectionHandler.INSTANCE, ConnectionHandlerRegistry.getInstance().getHandler("oauth_providers:oauth_client"));
		assertSame(CombinedOauthValueProviderHandler.getInstance(), ValueProviderHandlerRegistry.getInstance().getHandler("oauth_providers:oauth_client"));
		// The expected order is DATABRICKS first, then SNOWFLAKE.
		assertEquals(List.of(DATABRICKS, SNOWFLAKE), OAuthProviderDiscovery.availableProviderTypes());
	}

	@Test
	void snowflakeAuthorizesExchangesAndRefreshesWithBasicAuth() {
		OauthValueProvider provider = provider(SNOWFLAKE, client(SNOWFLAKE, Map.of("oauth_url", base + "/sf/", "client_id", "id",
				"client_secret", "secret", "redirect_url", "http://localhost/back")));
		OauthDto dto = provider.getDtoFromParameters();
		String address = provider.authorize(dto);
		// The address must carry exactly these five query values. The state must be the dto's own,
		// which ties the address to this dto.
		assertTrue(address.startsWith(base + "/sf/authorize?"), address);
		assertEquals(Map.of("client_id", "id", "redirect_uri", "http://localhost/back", "response_type", "code", "state",
				dto.getAdditionalParams().get("state"), "scope", "refresh_token"), query(address));

		// The server answers with "token-" plus the code and expires_in 600, so expiresAt must lie
		// after the current time.
		TokenDto token = provider.exchangeAuthForToken("c1", dto);
		assertEquals("token-c1", token.getAccessToken());
		assertEquals("r1", token.getRefreshToken());
		assertTrue(token.getExpiresAt() > System.currentTimeMillis());
		// The expected header is "Basic " plus Base64 of "id:secret". The recorded form must equal
		// exactly these keys, so the client id and secret go only in the header.
		String basic = "Basic " + Base64.getEncoder().encodeToString("id:secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(Map.of("grant_type", "authorization_code", "redirect_uri", "http://localhost/back", "code", "c1",
				"path", "/sf/token-request", "authorization", basic), lastRequest());

		// Refreshing with r1 returns "refreshed-r1", and the refresh request again carries the
		// Basic header.
		assertEquals("refreshed-r1", provider.getAccessToken("r1").getAccessToken());
		assertEquals(basic, lastRequest().get("authorization"));
		// The server answers the "bad" code with HTTP 400, and the exception's cause must mention
		// that status.
		AuthorizationException refused = assertThrows(AuthorizationException.class, () -> provider.exchangeAuthForToken("bad", dto));
		assertTrue(refused.getCause().getMessage().contains("400"), refused.getCause().getMessage());
	}

	@Test
	void snowflakeSignInTakesOnlyTheAddressWithTheStateItSent() throws Exception {
		OauthValueProvider provider = provider(SNOWFLAKE, client(SNOWFLAKE, Map.of("oauth_url", base + "/sf/", "client_id", "id",
				"client_secret", "secret", "redirect_url", "http://localhost/back")));
		OAuthFlowDialog[] dialog = new OAuthFlowDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = OAuthFlowDialog.getInstance(null, provider));
		// The component named "authorize_address" shows the authorize URL; its state is reused
		// below to build a redirect the dialog accepts.
		String state = query(((JTextField) find(dialog[0], "authorize_address")).getText()).get("state");
		JTextField code = (JTextField) find(dialog[0], "code");
		SwingUtilities.invokeAndWait(() -> {
			// A pasted redirect with state "other" must leave the credentials null. Only the
			// redirect carrying the sent state, with code c5, yields "token-c5".
			code.setText("http://localhost/back?code=forged&state=other");
			((JButton) find(dialog[0], "ok")).doClick();
		});
		assertNull(dialog[0].getOauthCredentials());
		SwingUtilities.invokeAndWait(() -> {
			code.setText("http://localhost/back?code=c5&state=" + state);
			((JButton) find(dialog[0], "ok")).doClick();
		});
		assertEquals("token-c5", dialog[0].getOauthCredentials().getAccessToken());
	}

	@Test
	void databricksAuthorizesWithStateAndPkceThenExchangesTheVerifier() {
		OauthValueProvider provider = provider(DATABRICKS, client(DATABRICKS, databricksValues()));
		OauthDto dto = provider.getDtoFromParameters();
		Map<String, String> query = query(provider.authorize(dto));
		// The client_id and redirect_uri come from the provider's default parameter values, since
		// databricksValues overrides only oauth_url.
		assertEquals("databricks-sql-jdbc", query.get("client_id"));
		assertEquals("http://localhost:8020", query.get("redirect_uri"));
		assertEquals(dto.getAdditionalParams().get("state"), query.get("state"));
		assertEquals("S256", query.get("code_challenge_method"));
		// the scope reaches the server as the token request's scope
		assertEquals("sql offline_access", query.get("scope"));

		assertEquals("token-c2", provider.exchangeAuthForToken("c2", dto).getAccessToken());
		Map<String, String> exchange = lastRequest();
		assertEquals("/oidc/token", exchange.get("path"));
		assertEquals("sql offline_access", exchange.get("scope"));
		// The authorize address sends the S256 code_challenge. It must equal
		// PKCEGenerator.challenge applied to the code_verifier sent later in the exchange.
		assertEquals(query.get("code_challenge"), PKCEGenerator.challenge(exchange.get("code_verifier")));
		// Unlike SNOWFLAKE, no Authorization header is sent, so the recorded value is the text
		// "null".
		assertEquals("null", exchange.get("authorization"));

		assertEquals("refreshed-r1", provider.getAccessToken("r1").getAccessToken());
		// With no Basic header, the refresh request identifies the client by client_id in its
		// form.
		assertEquals("databricks-sql-jdbc", lastRequest().get("client_id"));
	}

	@Test
	void anAddressWithoutItsSlashStillReachesTheTokenPath() {
		OauthValueProvider snowflake = provider(SNOWFLAKE, client(SNOWFLAKE, Map.of("oauth_url", base + "/sf", "client_id", "id",
				"client_secret", "secret", "redirect_url", "http://localhost/back")));
		// Given as "/sf" without the slash, the exchange still lands on "/sf/token-request". In
		// the same way, "/oidc" below still reaches "/oidc/token".
		assertEquals("token-c3", snowflake.exchangeAuthForToken("c3", snowflake.getDtoFromParameters()).getAccessToken());
		assertEquals("/sf/token-request", lastRequest().get("path"));

		Map<String, String> values = databricksValues();
		values.put("oauth_url", base + "/oidc");
		assertEquals("refreshed-r1", provider(DATABRICKS, client(DATABRICKS, values)).getAccessToken("r1").getAccessToken());
		assertEquals("/oidc/token", lastRequest().get("path"));
	}

	@Test
	void clientConnectionValidatesAndTestsThroughTheFlowDialog() throws Exception {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(OAuthClientConnectionHandler.TYPE);
		// A new connection lacks provider_type, so validation reports only basic.provider_type.
		// The test's message key resolves under gui.label.connection.
		ConnectionInformation fresh = handler.createNewConnectionInformation("new");
		ValidationResult invalid = handler.validate(fresh);
		assertEquals(ValidationResult.Type.FAILURE, invalid.getType());
		assertEquals(Map.of("basic.provider_type", "validation.value_missing"), invalid.getParameterErrorMap());
		TestResult noProvider = handler.test(new TestExecutionContext<>(fresh));
		assertEquals(TestResult.Type.FAILURE, noProvider.getType());
		assertEquals("No OAuth provider is selected.", I18N.getGUIMessage("gui.label.connection." + noProvider.getMessageKey()));

		// With only oauth_url set, validation must list exactly redirect_url, client_id and
		// client_secret as required.
		ConnectionInformation incomplete = client(SNOWFLAKE, Map.of("oauth_url", base + "/sf/"));
		assertEquals(Map.of("basic.redirect_url", ParameterUtility.VALIDATION_REQUIRED, "basic.client_id",
				ParameterUtility.VALIDATION_REQUIRED, "basic.client_secret", ParameterUtility.VALIDATION_REQUIRED),
				handler.validate(incomplete).getParameterErrorMap());

		ConnectionInformation databricks = client(DATABRICKS, databricksValues());
		// handler.test runs on this thread while signIn, on a second thread, waits for the flow
		// dialog and answers it with c3. join waits at most 10 seconds.
		Thread signIn = new Thread(() -> signIn("c3"));
		signIn.start();
		TestResult tested = handler.test(new TestExecutionContext<>(databricks));
		signIn.join(10_000);
		assertEquals("test.success", tested.getMessageKey());
		assertEquals("c3", lastRequest().get("code"));
	}

	/** Enters the code in the flow dialog once it shows, and confirms. */
	private static void signIn(String code) {
		// Polls up to 200 times at 50 ms, about 10 seconds. The first showing JDialog with a
		// JTextField named "code" gets the code and its "ok" click queued with invokeLater. The
		// method returns without waiting for the click, and it gives up silently on timeout or
		// interrupt.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog dialog && dialog.isShowing() && find(dialog, "code") instanceof JTextField field) {
					SwingUtilities.invokeLater(() -> {
						field.setText(code);
						((JButton) find(dialog, "ok")).doClick();
					});
					return;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Searches depth-first by Component.getName and returns null when no component has the name. A
	 * direct child that matches wins before its own children are searched.
	 */
	private static Component find(Container container, String name) {
		for (Component c : container.getComponents()) {
			if (name.equals(c.getName())) {
				return c;
			}
			if (c instanceof Container inner && find(inner, name) != null) {
				return find(inner, name);
			}
		}
		return null;
	}

	/**
	 * A JDBC connection to the loopback PostgreSQL whose token property the combined value provider injects, with the
	 * stored credentials; the driver's application name is the token.
	 */
	private static ConnectionInformation jdbcConnection(TokenDto credentials) {
		// The value provider carries the SNOWFLAKE type, the client path "sf" and the stored
		// credentials as JSON.
		ValueProvider vp = new ValueProviderImpl("oauth", CombinedOauthValueProviderHandler.TYPE, List.of(
				ParameterUtility.getVPPBuilder("oauth_provider_type").withValue(SNOWFLAKE).build(),
				ParameterUtility.getVPPBuilder("oauth_client_path").withValue("sf").build(),
				ParameterUtility.getVPPBuilder("oauth_credentials", true).withValue(credentials.toJsonString()).build()));
		// The token property starts empty and is tied to the "oauth" value provider.
		// ApplicationName is "%{token}", so the database reports the injected token as its
		// application_name.
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("db", "jdbc_connectors:jdbc")
				.withKeys("db_config", List.of(value("URL", "jdbc:postgresql://localhost:5432/solrevex_test")))
				.withKeys("credentials", List.of(value("user", "solrevex_test"), value("password", "solrevex_test")))
				.withKeys("jdbc_driver", List.of(value("driver_class", "org.postgresql.Driver"),
						value("urlprefix", "jdbc:postgresql://")))
				.withKeys("jdbc_properties", List.of(new ConfigurationParameterImpl("token", "", false, "oauth", true),
						value("ApplicationName", "%{token}")))
				.withValueProviders(List.of(vp)).build()).inRepository(repository).build();
	}

	@Test
	void aProcessUsingTheStoredConnectionGetsItsTokenRefreshed() throws Exception {
		// expiresAt of 1 lies long in the past, so any use of this connection must first refresh
		// with refresh token r2.
		repository.storeConnection(jdbcConnection(credentials("old", 1)), "/dbs/stored");
		// Records the index of the next request, so the check can find the first request this
		// process causes.
		int before = REQUESTS.size();
		// The nest operator opens the stored connection, and custom_sql reads application_name
		// through it; the nest's first example set becomes result 1.
		ExampleSet result = (ExampleSet) new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"in_database_processing:nest\" name=\"Nest\"><parameter key=\"connection_entry\" value=\"//OAuth/dbs/stored\"/>"
				+ "<process><operator class=\"in_database_processing:custom_sql\" name=\"Sql\"><parameter key=\"query\" "
				+ "value=\"SELECT current_setting('application_name') AS app\"/></operator>"
				+ "<connect from_op=\"Sql\" from_port=\"example set output\" to_port=\"example set 1\"/></process></operator>"
				+ "<connect from_op=\"Nest\" from_port=\"example set 1\" to_port=\"result 1\"/></process></operator></process>")
				.run().getElementAt(0);
		// "refreshed-r2" reaching the database shows the refreshed token was injected. The first
		// new request must be a refresh_token grant.
		assertEquals("refreshed-r2", result.getExample(0).getValueAsString(result.getAttributes().get("app")));
		assertEquals("refresh_token", REQUESTS.get(before).get("grant_type"));
	}

	private static TokenDto credentials(String access, long expiresAt) {
		// Builds a TokenDto from JSON with refresh token r2 and refreshTokenExpiresAt of
		// Long.MAX_VALUE. Callers pass expiresAt in the same epoch milliseconds as
		// System.currentTimeMillis.
		return new com.google.gson.Gson().fromJson("{\"accessToken\":\"" + access + "\",\"refreshToken\":\"r2\",\"expiresAt\":"
				+ expiresAt + ",\"refreshTokenExpiresAt\":" + Long.MAX_VALUE + "}", TokenDto.class);
	}

	@Test
	void valueProviderInjectsTheStoredTokenAndRefreshesAnExpiredOne() {
		// A token expiring a minute from now is injected unchanged. The expired one is replaced by
		// "refreshed-r2", fetched from the sf client's token path.
		long later = System.currentTimeMillis() + 60_000;
		assertEquals(Map.of("jdbc_properties.token", "fresh"),
				ValueProviderHandlerRegistry.getInstance().injectValues(jdbcConnection(credentials("fresh", later)), null, true));
		int before = REQUESTS.size();
		assertEquals(Map.of("jdbc_properties.token", "refreshed-r2"),
				ValueProviderHandlerRegistry.getInstance().injectValues(jdbcConnection(credentials("old", 1)), null, true));
		assertEquals("/sf/token-request", REQUESTS.get(before).get("path"));
	}

	@Test
	void readerGroupsStoredClientsByProviderType() {
		// Reads the clients stored in repository "OAuth" grouped by provider type. Only
		// sf.conninfo exists, so the map has one key.
		Map<String, List<OauthClient>> clients = new RepositoryOauthClientReader().getOAuthProviders("OAuth");
		assertEquals(List.of(SNOWFLAKE), new ArrayList<>(clients.keySet()));
		OauthClient sf = clients.get(SNOWFLAKE).get(0);
		assertEquals("sf", sf.getName());
		assertEquals("id", sf.getConfigurationParameters().get("basic.client_id").getValue());
	}

	@Test
	void connectionDialogAndValueProviderPanelOpenInTheWindow() throws Exception {
		// Opens the main window, which the finally block disposes even when an assertion fails.
		MainFrame frame = Launcher.openMainWindow();
		try {
			ConnectionInformation stored = client(SNOWFLAKE, Map.of("oauth_url", base + "/sf/", "client_id", "id",
					"client_secret", "secret", "redirect_url", "http://localhost/back"));
			JDialog[] dialog = new JDialog[1];
			JComponent[] panel = new JComponent[1];
			ConnectionInformation jdbc = jdbcConnection(credentials("fresh", 1));
			SwingUtilities.invokeAndWait(() -> {
				dialog[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider(OAuthClientConnectionHandler.TYPE)
						.edit(frame, stored, null, true).createDialog();
				panel[0] = ValueProviderGUIRegistry.INSTANCE.getGUIProvider(CombinedOauthValueProviderHandler.TYPE)
						.createConfigurationComponent(dialog[0], jdbc.getConfiguration().getValueProviders().get(0), jdbc, true);
			});
			List<JComboBox<?>> providers = new ArrayList<>();
			collect(dialog[0].getContentPane(), providers);
			// The first combo box in the connection dialog is the provider selector. It shows
			// "Snowflake" for the stored type and holds three items.
			assertEquals("Snowflake", providers.get(0).getSelectedItem());
			assertEquals(3, providers.get(0).getItemCount());
			List<JComboBox<?>> selectors = new ArrayList<>();
			collect(panel[0], selectors);
			// In the value provider panel, the first combo box holds provider instances and the
			// second holds OauthClient entries, with "sf" selected.
			assertInstanceOf(OAuthSnowflakeProvider.class, selectors.get(0).getSelectedItem());
			assertEquals("sf", ((OauthClient) selectors.get(1).getSelectedItem()).getName());
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** The dialog's combo box whose last item is of the class. */
	private static JComboBox<?> selector(JDialog dialog, Class<?> items) {
		return WindowDriver.findAll(dialog, JComboBox.class,
				c -> c.getItemCount() > 0 && items.isInstance(c.getItemAt(c.getItemCount() - 1))).get(0);
	}

	@Test
	void aJdbcConnectionFromAFolderGetsTheOAuthProviderAuthorizedAndItsTokenInjected() throws Exception {
		MainFrame frame = Launcher.openMainWindow();
		try {
			RepositoryTree tree = frame.getRepositoryTree();
			SwingUtilities.invokeAndWait(tree::refresh);
			// The repository tree's context menu creates a new JDBC connection named sfdb in
			// //OAuth/dbs.
			WindowDriver.choose(tree, "//OAuth/dbs", "New jdbc_connectors:jdbc connection");
			WindowDriver.answer("sfdb");
			ConnectionEditDialog edit = WindowDriver.shownConnection("sfdb", null);
			JDialog dialog = edit.getDialog();
			SwingUtilities.invokeAndWait(() -> {
				// Adds a combined OAuth value provider. The loop then selects the SNOWFLAKE entry,
				// starting at index 1 so the first item is never chosen.
				WindowDriver.findAll(dialog, JComboBox.class, c -> "value_provider_type".equals(c.getName())).get(0)
						.setSelectedItem(CombinedOauthValueProviderHandler.TYPE);
				WindowDriver.button(dialog, "Add").doClick();
				JComboBox<?> providers = selector(dialog, OauthValueProvider.class);
				for (int i = 1; i < providers.getItemCount(); i++) {
					if (providers.getItemAt(i) instanceof OAuthSnowflakeProvider) {
						providers.setSelectedIndex(i);
					}
				}
				// With SNOWFLAKE selected, the client selector must offer the stored "sf" client.
				assertEquals("sf", ((OauthClient) selector(dialog, OauthClient.class).getSelectedItem()).getName());
			});
			// The click is queued with invokeLater rather than invokeAndWait, which leaves this
			// thread free to run signIn and answer the flow dialog with c9.
			SwingUtilities.invokeLater(() -> WindowDriver.button(dialog, "Authorize").doClick());
			signIn("c9");
			// Waits until the value provider's oauth_credentials is filled, which happens only
			// after the code exchange succeeds.
			WindowDriver.waitFor(() -> edit.getConnectionGUI().getConnection().getConfiguration().getValueProviders().get(0)
					.getParameterMap().get("oauth_credentials").getValue() != null, "the token");
			SwingUtilities.invokeAndWait(() -> {
				// Binds jdbc_properties.token to the combined handler, then saves the connection
				// and closes the dialog.
				WindowDriver.findAll(dialog, JComboBox.class, c -> "injected_value".equals(c.getName())).get(0)
						.setSelectedItem("jdbc_properties.token");
				WindowDriver.findAll(dialog, JComboBox.class, c -> "injector".equals(c.getName())).get(0)
						.setSelectedItem(CombinedOauthValueProviderHandler.TYPE);
				WindowDriver.button(dialog, "Set").doClick();
				edit.getSaveButton().doClick();
				dialog.dispose();
			});

			// Reopening the saved connection checks what was stored: one value provider, the
			// provider and client selections, one "Provider" label, the injector, and credentials
			// that contain "token-c9".
			WindowDriver.choose(tree, "//OAuth/dbs/sfdb", "Open");
			ConnectionEditDialog again = WindowDriver.shownConnection("sfdb", edit);
			SwingUtilities.invokeAndWait(() -> {
				JList<?> listed = WindowDriver.findAll(again.getDialog(), JList.class, l -> "value_providers".equals(l.getName()))
						.get(0);
				assertEquals(1, listed.getModel().getSize());
				assertEquals(CombinedOauthValueProviderHandler.TYPE, String.valueOf(listed.getModel().getElementAt(0)));
				assertInstanceOf(OAuthSnowflakeProvider.class, selector(again.getDialog(), OauthValueProvider.class).getSelectedItem());
				assertEquals("sf", ((OauthClient) selector(again.getDialog(), OauthClient.class).getSelectedItem()).getName());
				assertEquals(1, WindowDriver.findAll(again.getDialog(), JLabel.class, l -> "Provider".equals(l.getText())).size());
				assertEquals(CombinedOauthValueProviderHandler.TYPE, WindowDriver.findAll(again.getDialog(), JComboBox.class,
						c -> "injector".equals(c.getName())).get(0).getSelectedItem());
				ValueProvider stored = again.getConnectionGUI().getConnection().getConfiguration().getValueProviders().get(0);
				assertTrue(stored.getParameterMap().get("oauth_credentials").getValue().contains("\"token-c9\""));
				again.getDialog().dispose();
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Collects combo boxes depth-first but does not search inside a JComboBox, so only outer combo
	 * boxes are listed, in component order.
	 */
	private static void collect(Container container, List<JComboBox<?>> combos) {
		for (Component c : container.getComponents()) {
			if (c instanceof JComboBox<?> combo) {
				combos.add(combo);
			} else if (c instanceof Container inner) {
				collect(inner, combos);
			}
		}
	}
}
