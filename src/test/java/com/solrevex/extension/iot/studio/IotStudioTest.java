/*
 * Tests the IoT connector's connection type, data and token requests, connection test, connection
 * dialog and date validators against an in-process HTTP server that imitates the platform's REST
 * endpoints. The extension's init and operators are refused at start, so setup registers the
 * connection handler by hand. Each test then builds a stored connection with connection(), and
 * adapter() turns it into the object the operators would use. Every request the server gets is
 * appended to one shared list that is never cleared, so the assertions only check that a request
 * is present, never the exact sequence.
 */
package com.solrevex.extension.iot.studio;

import static com.solrevex.extension.LoopbackServers.causes;
import static com.solrevex.extension.LoopbackServers.column;
import static com.solrevex.extension.LoopbackServers.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.extension.iot.studio.client.IotStudioClient;
import com.solrevex.extension.iot.studio.gui.connection.AltairIotConnectionGUI;
import com.solrevex.extension.iot.studio.operator.Connection;
import com.solrevex.extension.iot.studio.operator.ConnectionConfigurator;
import com.solrevex.extension.iot.studio.operator.OperatorRuntimeValidator;
import com.solrevex.extension.iot.studio.operator.OperatorSetupValidator;
import com.solrevex.extension.iot.studio.operator.data.GetDataRequest;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The IoT Studio connector against a loopback server that answers the platform's REST calls. The signature check in
 * the init's and both operators' static blocks refuses here, so the jobs are run behind it: the handler registered as
 * initPlugin would, the connection adapter filled from a stored connection as the operators do.
 */
class IotStudioTest {

	/**
	 * Bound to an ephemeral port (port 0), so connection() must read the actual port from
	 * getAddress() at call time.
	 */
	static HttpServer server;
	/**
	 * Written from the server's dispatch thread and read from the test thread, which is why a
	 * copy-on-write list is used; it accumulates across all tests.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * One shared instance that is registered, supplies the type for every stored connection and
	 * creates every adapter, so all three must agree on it.
	 */
	static ConnectionConfigurator handler = new ConnectionConfigurator();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", IotStudioTest::answer);
		server.start();
		// Started before registering the handler, so the registry it sets up exists; the return
		// value is ignored here and checked in the first test.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what the refused initPlugin registers
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** Token for id/secret c1/s1; space s1 has things t1, t2 (category sensors); space broken drops the connection. */
	private static void answer(HttpExchange exchange) throws IOException {
		// getPath returns the decoded path, so a category with a space arrives as "my sensors" and
		// does not equal the sensors branch.
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		// The query is decoded before it is stored, so expectations can contain plain spaces, '|'
		// and '+' instead of percent escapes.
		requests.add(path + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)));
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String body;
		int status = 200;
		// Token requests are judged only by their form body: the body must contain both
		// client_id=c1 and client_secret=s1, otherwise the reply is 401 with invalid_client, which
		// is how a wrong secret fails.
		if (path.equals("/oauth2/token")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean good = form.contains("client_id=c1") && form.contains("client_secret=s1");
			status = good ? 200 : 401;
			body = good ? "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}" : "{\"error\":\"invalid_client\"}";
		} else if (!"Bearer tok-1".equals(auth)) {
			status = 401;
			body = "{}";
		} else if (path.startsWith("/spaces/broken/")) {
			// The exchange is closed without sending a response, so the client sees a dropped
			// connection rather than an HTTP error.
			exchange.close();
			return;
		} else if (path.equals("/spaces/s1/things")) {
			body = "{\"data\":[]}";
		} else if (path.equals("/spaces/s1/categories/sensors/things")) {
			// Only t2 belongs to the category, so reading by category yields t2's rows alone.
			body = "{\"data\":[{\"uid\":\"t2\"}],\"paging\":{}}";
		} else if (path.matches("/spaces/s1/things/t[12]")) {
			// The uid is the path's last two characters, e.g. /spaces/s1/things/t1 gives "t1"; the
			// declared property types are what set the column types of the result table.
			body = "{\"uid\":\"" + path.substring(path.length() - 2) + "\",\"title\":\"x\",\"properties\":{"
					+ "\"temp\":{\"type\":\"number\"},\"count\":{\"type\":\"integer\"},\"state\":{\"type\":\"string\"}}}";
		} else if (path.endsWith("/properties-history")) {
			boolean t1 = path.contains("/t1/");
			// The second page holds one record, temp 21.5 and count 4 at 10:02, and an empty
			// cursor, which ends paging.
			if (query.contains("next_cursor=c2")) {
				body = "{\"data\":[{\"at\":\"2024-03-01T10:02:00Z\",\"properties\":{\"temp\":21.5,\"count\":4}}],"
						+ "\"paging\":{\"next_cursor\":\"\"}}";
			} else {
				// The first page holds two records with the same timestamp, one with temp and
				// state and one with count; only t1 gets cursor c2, so only t1 is asked for a
				// second page.
				body = "{\"data\":[{\"at\":\"2024-03-01T10:00:00Z\",\"properties\":{\"temp\":" + (t1 ? "20" : "30.5")
						+ ",\"state\":\"on\"}},{\"at\":\"2024-03-01T10:00:00Z\",\"properties\":{\"count\":3}}],"
						+ "\"paging\":{\"next_cursor\":\"" + (t1 ? "c2" : "") + "\"}}";
			}
		} else {
			// Reached by any unlisted path, for example thing t9's description or a category other
			// than sensors; this is what makes those requests fail.
			status = 404;
			body = "{}";
		}
		LoopbackServers.send(exchange, status, body);
	}

	/** A stored connection of the handler's type, its values in the group basic. */
	static ConnectionInformation connection(String secret, String space) {
		// Map.of has no defined iteration order, so the order of the group's parameters is not
		// fixed; only the secret gets true as the third constructor argument.
		List<ConfigurationParameter> values = new ArrayList<>();
		Map.of("base_url", "http://127.0.0.1:" + server.getAddress().getPort(), "client_id", "c1", "secret", secret,
				"space_name", space).forEach((k, v) -> values.add(new ConfigurationParameterImpl(k, v, k.equals("secret"), null, true)));
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("iot", handler.getType()).withKeys("basic", values)
				.build()).build();
	}

	/** The adapter as the operators get it: made by the handler from the connection's values, then set to it. */
	static Connection adapter(ConnectionInformation information) throws Exception {
		// Only the basic group is read, so the adapter sees exactly the four values that
		// connection() stores there.
		Map<String, String> values = new java.util.HashMap<>();
		information.getConfiguration().getGroupMap().get("basic").forEach(p -> values.put(p.getName(), p.getValue()));
		// The adapter is created from the plain values first and only then attached to the stored
		// connection, which is the same order the operators use.
		Connection connection = handler.create(values);
		connection.setConnection(information);
		return connection;
	}

	@Test
	void startRefusesTheInitAndTheOperators() throws Exception {
		// Launcher is started a second time here; the returned extension list must mark
		// iot_connector as refused.
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("iot_connector") && e.isRefused()));
		for (String key : List.of("get_data", "get_token")) {
			// For each operator key, creating the operator must throw, and the text of its cause
			// chain must name the init class.
			String causes = causes(assertThrows(Throwable.class, () -> OperatorService.createOperator("iot_connector:" + key)));
			assertTrue(causes.contains("PluginInitIotStudio"), causes);
		}
	}

	@Test
	void getDataPivotsTheHistoryOfThingsAcrossPages() throws Exception {
		// The end is two hours later, and both ends are sent in their +01:00 offset form, as the
		// request assertions below show.
		ZonedDateTime start = ZonedDateTime.parse("2024-03-01T09:00:00+01:00[Europe/Berlin]");
		// Records that share a thing and a timestamp are merged into one row. t1 at 10:00 gives
		// temp 20, state on and count 3; t1 at 10:02 from page two gives 21.5 and 4 and no state;
		// t2 at 10:00 gives 30.5, on and 3. The TreeSet fixes t1 before t2.
		Table table = adapter(connection("s1", "s1")).retrieveThingsData(
				new GetDataRequest(false, null, new java.util.TreeSet<>(Set.of("t1", "t2")), start, start.plusHours(2)));

		assertEquals(Set.of("id", "modified", "temp", "count", "state"), Set.copyOf(table.labels()));
		assertEquals(Column.TypeId.REAL, table.column("temp").type().id());
		assertEquals(Column.TypeId.INTEGER_53_BIT, table.column("count").type().id());
		assertEquals(Column.TypeId.NOMINAL, table.column("state").type().id());
		assertEquals(Column.TypeId.DATE_TIME, table.column("modified").type().id());
		assertEquals(List.of("t1", "t1", "t2"), column(table, "id"));
		assertEquals(List.of(20.0, 21.5, 30.5), column(table, "temp"));
		assertEquals(List.of(3.0, 4.0, 3.0), column(table, "count"));
		// The state is missing from t1's second row, so it is expected as null and compared
		// through String.valueOf.
		assertEquals(List.of("on", "null", "on"), column(table, "state").stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
		// the range in the platform's form, each page asked for by the cursor of the one before
		assertTrue(requests.contains("/spaces/s1/things/t1/properties-history?limit=1000&at=2024-03-01T09:00:00+01:00|2024-03-01T11:00:00+01:00"), requests.toString());
		assertTrue(requests.contains("/spaces/s1/things/t1/properties-history?limit=1000&at=2024-03-01T09:00:00+01:00|2024-03-01T11:00:00+01:00&next_cursor=c2"), requests.toString());
	}

	@Test
	void getDataOfACategoryReadsItsThings() throws Exception {
		// A category request carries no thing ids and no dates; the things come from the category
		// listing, which holds only t2.
		Table table = adapter(connection("s1", "s1")).retrieveThingsData(new GetDataRequest(true, "sensors", Set.of(), null, null));
		assertEquals(List.of("t2"), column(table, "id"));
		assertEquals(List.of(30.5), column(table, "temp"));
	}

	@Test
	void aCategoryWithASpaceAndAnUnknownThingAreAskedForAndRefused() throws Exception {
		Connection connection = adapter(connection("s1", "s1"));
		assertThrows(IotStudioClient.RestException.class, () -> connection.retrieveThingsData(new GetDataRequest(true, "my sensors", Set.of(), null, null)));
		// Although the lookup fails, the request for the category must still have been sent, with
		// the space kept in the path and group=true&limit=1000 in the query.
		assertTrue(requests.contains("/spaces/s1/categories/my sensors/things?group=true&limit=1000"), requests.toString());
		// t9 matches neither t1 nor t2, so its description request falls through to the 404
		// branch.
		assertThrows(IotStudioClient.RestException.class, () -> connection.retrieveThingsData(new GetDataRequest(false, null, Set.of("t9"), null, null)));
	}

	@Test
	void getTokenGivesItsRow() throws Exception {
		// The result is a one-column table named token that holds the token from the server's
		// reply.
		Table table = adapter(connection("s1", "s1")).getAuthorizationToken();
		assertEquals(List.of("token"), table.labels());
		assertEquals(List.of("tok-1"), column(table, "token"));
	}

	@Test
	void connectionTestPassesAndFails() {
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(connection("s1", "s1"))).getType());
		// With the wrong secret the token request gets a 401, and the handler reports FAILURE
		// instead of throwing.
		assertEquals(TestResult.Type.FAILURE, handler.test(new TestExecutionContext<>(connection("wrong", "s1"))).getType());
	}

	@Test
	void aFailedTestLogsNoSecret() {
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		Handler capture = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		// The capture handler is removed in finally, so later tests do not keep feeding records
		// into it even if the assertion fails.
		LogService.getRoot().addHandler(capture);
		try {
			// Space broken makes the server drop the connection, so the test fails after a valid
			// token has been fetched with secret s1.
			assertEquals(TestResult.Type.FAILURE, handler.test(new TestExecutionContext<>(connection("s1", "broken"))).getType());
		} finally {
			LogService.getRoot().removeHandler(capture);
		}
		assertTrue(records.stream().anyMatch(r -> r.getMessage().startsWith("Failed testing the connection")), records.toString());
		// the client secret (s1) stays out of the log
		assertFalse(records.stream().anyMatch(r -> r.getMessage().contains("'s1'")), records.get(0).getMessage());
	}

	@Test
	void connectionDialogOpens() throws Exception {
		// what the refused initGui registers
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(AltairIotConnectionGUI::new, handler.getType());
		// The basic group starts out empty, so the four values checked below must have been filled
		// in by the dialog.
		ConnectionInformation empty = new ConnectionInformationBuilder(
				new ConnectionConfigurationBuilder("new", handler.getType()).withKeys("basic", new ArrayList<>()).build()).build();
		// One-element arrays carry the results out of the lambda, which can only capture
		// effectively final locals.
		JDialog[] dialog = new JDialog[1];
		AltairIotConnectionGUI[] gui = new AltairIotConnectionGUI[1];
		// The dialog is built on the event dispatch thread, and invokeAndWait returns only after
		// it exists; it is never made visible.
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = (AltairIotConnectionGUI) ConnectionGUIRegistry.INSTANCE.getGUIProvider(handler.getType()).edit(null, empty, null, true);
			dialog[0] = gui[0].createDialog();
		});
		ConnectionInformation edited = gui[0].getConnection();
		assertEquals("", edited.getConfiguration().getValue("basic.base_url"));
		assertTrue(edited.getConfiguration().getParameter("basic.secret").isEncrypted());
		// The dialog keeps four parameters in basic with an empty base URL and an encrypted
		// secret, and it shows one text field for each of them.
		assertEquals(4, edited.getConfiguration().getGroupMap().get("basic").size());
		assertEquals(4, count(dialog[0].getContentPane(), JTextField.class));
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}

	/** An operator holding the Get Data operator's two date parameters, for its validators. */
	public static class Dates extends Operator {

		public Dates(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			// The two date strings are appended to the inherited parameter types, so the
			// validators can read them by key like the real operator's parameters.
			List<ParameterType> types = super.getParameterTypes();
			types.add(new ParameterTypeString("start_time", "", true));
			types.add(new ParameterTypeString("end_time", "", true));
			return types;
		}
	}

	static Operator dates(String start, String end) {
		// The description is built directly, so no operator registry is involved; the parameters
		// are set right after construction.
		Operator operator = new Dates(new OperatorDescription("dates", Dates.class));
		operator.setParameter("start_time", start);
		operator.setParameter("end_time", end);
		return operator;
	}

	@Test
	void reversedDatesAndAnEndWithoutStartAreErrors() throws Exception {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		Operator reversed = dates("2024-03-01 12:00:00", "2024-03-01 10:00:00");
		OperatorRuntimeValidator runtime = new OperatorRuntimeValidator(reversed);
		ZoneId zone = ZoneId.of("UTC");
		// The start of 12:00 after the end of 10:00 (both UTC) makes the runtime check throw with
		// this identifier.
		UserError error = assertThrows(UserError.class, () -> runtime.validateDateRange(
				runtime.validateZonedDateTime(zone, "start_time", "yyyy-MM-dd HH:mm:ss"),
				runtime.validateZonedDateTime(zone, "end_time", "yyyy-MM-dd HH:mm:ss"), "end_time", "start_time"));
		assertEquals("iot.end_date_is_sooner_than_start_date", error.getErrorIdentifier());
		// The setup check does not throw; it adds an entry to the operator's error list whose
		// message carries iot.reversed_dates.
		new OperatorSetupValidator(reversed).checkDatesAreInOrder("start_time", "end_time", format);
		assertTrue(reversed.getErrorList().get(0).getMessage().contains("iot.reversed_dates"));

		// an end without a start: the same error at setup and at run time
		Operator endOnly = dates("", "2024-03-01 10:00:00");
		// At run time a missing start is passed as null, and any end then makes the check throw.
		error = assertThrows(UserError.class, () -> new OperatorRuntimeValidator(endOnly).validateDateRange(null,
				ZonedDateTime.now(), "end_time", "start_time"));
		new OperatorSetupValidator(endOnly).checkMissingDependantParameter("end_time", "start_time");
		// The setup check's message must contain the runtime error's identifier, which ties the
		// two paths to one error.
		assertTrue(endOnly.getErrorList().get(0).getMessage().contains(error.getErrorIdentifier()),
				endOnly.getErrorList() + " " + error.getErrorIdentifier());
	}

	@Test
	void equalDatesAreInOrderAtSetup() throws Exception {
		Operator equal = dates("2024-03-01 10:00:00", "2024-03-01 10:00:00");
		// With equal start and end, the setup check records nothing, so only an end strictly
		// before the start counts as reversed.
		new OperatorSetupValidator(equal).checkDatesAreInOrder("start_time", "end_time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertTrue(equal.getErrorList().isEmpty(), equal.getErrorList().toString());
	}
}
