/*
 * Tests the extension's connection configurator, client and connection dialog against a loopback
 * HTTPS server that answers in XML. start builds a TLS context from a freshly made key store and
 * starts the server on a free port. It then opens a tunnelling proxy to the server and points the
 * JVM's default HTTPS socket factory and proxy properties at them; stop undoes each of these.
 * Every request's decoded path and query is logged in requests, and answer picks the reply by key
 * and operation. All tests use the shared handler, which start registers, so they rely on start
 * having run first.
 */
package com.solrevex.extension.mozenda;

import static com.solrevex.extension.LoopbackServers.causes;
import static com.solrevex.extension.LoopbackServers.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackServers;
import com.solrevex.extension.LoopbackTls;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.solrevex.extension.mozenda.gui.connection.MozendaGUI;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaClient;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaCollectionMetaData;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaConnection;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaConnectionConfigurator;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaItem;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;

/**
 * Mozenda against a loopback HTTPS service answering its XML. The code's address stays: the JVM's proxy setting
 * (https.proxyHost) points at a loopback proxy that tunnels to it. The signature check in the
 * init's and the reader's static blocks refuses here; the connection jobs run behind it, as the refused initPlugin
 * would have registered them.
 */
class MozendaTest {

	/**
	 * JUnit fills this static directory before start runs; it holds the loopback key store file.
	 */
	@TempDir
	static Path dir;

	/**
	 * Server threads append while test threads read, hence a copy-on-write list; entries are never
	 * cleared, so tests look for a matching entry rather than a count.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static HttpsServer server;
	static ServerSocket proxy;
	/**
	 * The factory in place before start, so stop can restore it and later tests in the same JVM
	 * stop trusting the loopback context.
	 */
	static SSLSocketFactory previousFactory;
	static final MozendaConnectionConfigurator handler = new MozendaConnectionConfigurator();

	@BeforeAll
	static void start() throws Exception {
		// The platform must be up before connection handlers and operators can be created.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The certificate is issued for the client's host name, so hostname verification passes
		// even though the bytes end up at the loopback server.
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(dir.resolve("loopback.p12").toFile(), "api.mozenda.com", "dns:api.mozenda.com"));
		// Port 0 lets the system pick a free port, read back through getAddress.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			// Path and query are decoded together so answer can match readable text; a request
			// without a query yields the literal text null after the question mark.
			String query = URLDecoder.decode(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery(),
					StandardCharsets.UTF_8);
			requests.add(query);
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			// Every reply, error or not, has status 200, so the client has to read success or
			// failure from the XML Result element.
			LoopbackServers.send(exchange, 200, answer(query));
		});
		server.start();
		// The proxy's port is only known once it is open, which is why the proxy properties are
		// set after this line.
		proxy = LoopbackServers.tunnelTo(server.getAddress().getPort());
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// This is a JVM-wide default and applies to every later HttpsURLConnection, hence the
		// saved previous factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		// what the refused initPlugin registers
		ConnectionAdapterHandler.registerHandler(handler);
	}

	@AfterAll
	static void stop() throws Exception {
		// Proxy first, then server, then the JVM-wide settings, so no later connection still
		// reaches a closed socket through the old properties.
		proxy.close();
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** The service for the key k1: one collection (1001) with one view (2001) of two items with different fields; for k2 a reply without a Result. */
	static String answer(String query) {
		// Key k2 is checked first and gets a reply with no Result element; any other key but k1,
		// such as k0 or an empty key, gets the invalid-key error.
		if (query.startsWith("/rest?Service=Mozenda10&WebServiceKey=k2&")) {
			return "<Response><Message>Down for maintenance</Message></Response>";
		}
		if (!query.startsWith("/rest?Service=Mozenda10&WebServiceKey=k1&")) {
			return "<Response><Result>Error</Result><ErrorMessage>Invalid WebServiceKey</ErrorMessage></Response>";
		}
		// Each operation is matched together with its id in the query's parameter order, so views
		// of another collection or items of another view fall through to Unknown operation.
		if (query.contains("Operation=Collection.GetList")) {
			return "<CollectionGetListResponse><Result>Success</Result><CollectionList><Collection><CollectionID>1001</CollectionID>"
					+ "<Name>Shop</Name><Description>Prices</Description><DefaultViewID>2001</DefaultViewID><AgentID>5</AgentID>"
					+ "</Collection></CollectionList></CollectionGetListResponse>";
		} else if (query.contains("Operation=Collection.GetViews&CollectionID=1001")) {
			return "<CollectionGetViewsResponse><Result>Success</Result><ViewList><View><ViewID>2001</ViewID><CollectionID>1001"
					+ "</CollectionID><Name>Default</Name><Description/></View></ViewList></CollectionGetViewsResponse>";
		} else if (query.contains("Operation=View.GetItems&ViewID=2001")) {
			// The two items carry different fields (Title on the first, Stock on the second),
			// which lets a test check that each item keeps only its own fields.
			return "<ViewGetItemsResponse><Result>Success</Result><ItemList><Item><ItemID>1</ItemID><Title>Lamp</Title><Price>12.5</Price>"
					+ "</Item><Item><ItemID>2</ItemID><Price>7</Price><Stock>3</Stock></Item></ItemList></ViewGetItemsResponse>";
		}
		return "<Response><Result>Error</Result><ErrorMessage>Unknown operation</ErrorMessage></Response>";
	}

	static MozendaConnection connection(String key) throws Exception {
		// The parameter map holds only the key, so every other setting takes the configurator's
		// default.
		return handler.create(Map.of(MozendaConnectionConfigurator.PARAMETER_KEY, key));
	}

	static ConnectionInformation stored(String key) throws Exception {
		// The name is set before convert so the stored form carries one.
		MozendaConnection old = connection(key);
		old.setName("shop");
		return handler.convert(old);
	}

	@Test
	void startRefusesTheInitAndTheReader() throws Exception {
		// A second start returns the extensions' states; the one with id mozenda must be flagged
		// refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("mozenda") && e.isRefused()));
		// causes flattens the thrown error's cause chain into one string, which must name the init
		// class.
		String causes = causes(assertThrows(Throwable.class, () -> OperatorService.createOperator("mozenda:read_mozenda")));
		assertTrue(causes.contains("PluginInitMozenda"), causes);
	}

	@Test
	void convertStoresTheKeyEncrypted() throws Exception {
		ConnectionInformation information = stored("k1");
		assertEquals("mozenda:cloud-mozenda", information.getConfiguration().getType());
		// Read back through the configuration the key is plain text, while its parameter is
		// flagged encrypted.
		assertEquals("k1", information.getConfiguration().getValue("basic.web_service_key"));
		assertTrue(information.getConfiguration().getParameter("basic.web_service_key").isEncrypted());
	}

	@Test
	void connectionTestPassesAndFails() throws Exception {
		// Once via the registry's handler for the type and once directly, so both paths reach the
		// same result.
		assertEquals(TestResult.Type.SUCCESS, ConnectionHandlerRegistry.getInstance().getHandler(handler.getType())
				.test(new TestExecutionContext<>(stored("k1"))).getType());
		TestResult wrong = handler.test(new TestExecutionContext<>(stored("k0")));
		assertEquals(TestResult.Type.FAILURE, wrong.getType());
		// The message carries the server's ErrorMessage text after a fixed prefix.
		assertEquals("The connection failed: Invalid WebServiceKey", wrong.getMessageKey());
		assertEquals(ActionResult.Result.FAILURE, connection("").getTestAction().doWork().getResult());
		// a reply without a Result
		assertFalse(new MozendaClient("k2").testConnection());
	}

	@Test
	void updateCacheLoadsCollectionsAndViews() throws Exception {
		MozendaConnection connection = connection("k1");
		// The first action of a fresh connection is the cache update, identified by its tooltip.
		ConfigurableAction update = connection.getActions().iterator().next();
		assertEquals(I18N.getGUIMessage("configurable.action.update_cache.tip"), update.getTooltip());
		// Success lets getCollectionByID and getViewByID find collection 1001 and its view 2001,
		// which needs both the collection list and the view list from the server.
		assertEquals(ActionResult.Result.SUCCESS, update.doWork().getResult());
		MozendaCollectionMetaData shop = connection.getCollectionByID("1001");
		assertEquals("Shop", shop.getName());
		assertEquals("Default", shop.getViewByID("2001").getName());
	}

	@Test
	void viewItemsOfAPage() throws Exception {
		// what the reader asks for behind its check: the items of a view, by page
		List<MozendaItem> items = new MozendaClient("k1").getViewItems("2001", 1, 2);
		// Page number 1 and item count 2 appear in the query as PageNumber and PageItemCount,
		// after ViewID.
		assertTrue(requests.contains("/rest?Service=Mozenda10&WebServiceKey=k1&Operation=View.GetItems&ViewID=2001&PageNumber=1&PageItemCount=2"),
				requests.toString());
		// Copied into a plain ArrayList so list equality compares the item maps in server order.
		assertEquals(List.of(Map.of("ItemID", "1", "Title", "Lamp", "Price", "12.5"), Map.of("ItemID", "2", "Price", "7", "Stock", "3")),
				new ArrayList<>(items.stream().map(MozendaItem::getData).toList()));
	}

	@Test
	void connectionDialogOpens() throws Exception {
		// what the refused initGui registers
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(MozendaGUI::new, handler.getType());
		// The dialog edits a stored connection holding the valid key.
		ConnectionInformation information = stored("k1");
		JDialog[] dialog = new JDialog[1];
		// Swing components are built on the event thread, and invokeAndWait blocks until the
		// dialog exists.
		SwingUtilities.invokeAndWait(() -> dialog[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider(handler.getType())
				.edit(null, information, null, true).createDialog());
		// One link button and one text field, the one for the key.
		assertTrue(count(dialog[0].getContentPane(), com.solrevex.gui.tools.components.LinkRemoteButton.class) == 1);
		assertTrue(count(dialog[0].getContentPane(), javax.swing.JTextField.class) == 1);
		// Disposal also happens on the event thread so no window stays open into later tests.
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}
}
