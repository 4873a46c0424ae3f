/*
 * Starts an in-memory MongoDB-protocol server on a free loopback port and seeds two collections in
 * database "shop". It then writes connection files into a temporary Local repository, starts the
 * launcher, and registers the three NoSQL handlers and their GUI providers. The tests read those
 * files back through stored() and exercise the handlers' test and validate methods, the MongoDB
 * adapter, the connection selector and the Swing connection dialogs. The server, client and MONGO
 * configurator are static and shared, so start() must run before any test, and every stored entry
 * depends on the port it bound. Dialogs are built, clicked and disposed on the event thread
 * through invokeAndWait.
 */
package com.solrevex.extension.nosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurator;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurable;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurator;
import com.solrevex.extension.nosql.connection.datastax.AstraConnectionHandler;
import com.solrevex.extension.nosql.gui.cassandra.CassandraConnectionGUI;
import com.solrevex.extension.nosql.gui.datastax.AstraConnectionGUI;
import com.solrevex.extension.nosql.gui.mongodb.MongoDBConnectionGUI;
import com.solrevex.extension.nosql.operator.mongodb.MongoDBUtils;
import com.solrevex.extension.nosql.operator.cassandra.DatastaxConnectionSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The NoSQL connections against an in-memory MongoDB-protocol server on loopback. The init and every operator's class
 * run the signature check in static blocks, so the test registers the types and GUIs as the init would.
 */
class NoSQLTest {

	/**
	 * JUnit gives the class one temporary directory. It holds the repositories folder and also the
	 * path of a CA file that is never created.
	 */
	@TempDir
	static Path dir;

	/**
	 * Bound in start() and shut down in stop(); every stored MongoDB entry names its port.
	 */
	private static MongoServer server;

	/**
	 * Used only to seed the two collections; it is closed before the server shuts down.
	 */
	private static MongoClient client;

	/**
	 * The same configurator instance is registered as the handler and also called directly by the
	 * tests, so both paths share its state.
	 */
	private static final MongoDBConfigurator MONGO = new MongoDBConfigurator();

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the operating system pick a free port. The bound address is read back so
		// that each connection file written below names the real port.
		server.bind("127.0.0.1", 0);
		InetSocketAddress address = server.getLocalAddress();
		client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
		// One document in each collection is enough for them to exist, so listing the database
		// later yields exactly "customers" and "orders".
		client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
		client.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ann"));

		// The property is set before the launcher starts, so the //Local entries that stored()
		// resolves come from the files written below.
		System.setProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER, dir.resolve("repositories").toString());
		Path local = Files.createDirectories(dir.resolve("repositories").resolve("Local"));
		// The hostport entry reaches the server by host, port and database, and its connection
		// test is expected to succeed.
		Files.writeString(local.resolve("hostport.conninfo"), "type=nosql:mongodb_instance\nbasic.instance_host=127.0.0.1\n"
				+ "basic.instance_port=" + address.getPort() + "\nbasic.instance_db=shop\n");
		// The string entry reaches the same server through a connection string, enabled by
		// use_connection_string=true.
		Files.writeString(local.resolve("string.conninfo"), "type=nosql:mongodb_instance\nbasic.use_connection_string=true\n"
				+ "basic.connection_string=mongodb://127.0.0.1:" + address.getPort() + "\nbasic.instance_db=shop\n");
		// The nouser entry keeps the <user>:<password> placeholders in its string while
		// authentication is on; its test must report error.no_auth_data_defined.
		Files.writeString(local.resolve("nouser.conninfo"), "type=nosql:mongodb_instance\nbasic.use_connection_string=true\n"
				+ "basic.connection_string=mongodb://<user>:<password>@127.0.0.1:" + address.getPort() + "\nbasic.instance_db=shop\n"
				+ "authentication.instance_auth=true\n");
		// The nodb entry has no instance_db. It must give error.mongo.no_db_name from the test and
		// a ConfigurationException from the adapter.
		Files.writeString(local.resolve("nodb.conninfo"), "type=nosql:mongodb_instance\nbasic.instance_host=127.0.0.1\n"
				+ "basic.instance_port=" + address.getPort() + "\n");
		// The CA file is none.pem in the temp directory, which nothing writes, so the test must
		// report error.mongo.ca_file_not_found.
		Files.writeString(local.resolve("missingca.conninfo"), "type=nosql:mongodb_instance\nbasic.instance_host=127.0.0.1\n"
				+ "basic.instance_port=" + address.getPort() + "\nbasic.instance_db=shop\nssl.instance_ca_file="
				+ dir.resolve("none.pem") + "\n");
		// A backlog of 1 on the loopback address holds the port only while the cassandra file is
		// written. The entry has an empty contact_points list, and its test only checks that the
		// failure names 127.0.0.1.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// a loopback port where nothing listens once the socket is closed
			Files.writeString(local.resolve("cassandra.conninfo"), "type=nosql:cassandra-cluster\nbasic.main_contact_point=127.0.0.1\n"
					+ "basic.contact_points=\nbasic.port=" + free.getLocalPort() + "\nbasic.keyspace=shop\nadvanced.concurrency=25\n");
		}
		// The returned extension list is ignored here;
		// startReportsTheRefusalAndTheOperatorsCannotBeMade starts the launcher again to inspect
		// it.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// as PluginInitNoSQL.initPlugin and initGui do, which the signature check keeps from running
		ConnectionHandlerRegistry.getInstance().registerHandler(new CassandraClusterConfigurator());
		ConnectionHandlerRegistry.getInstance().registerHandler(MONGO);
		ConnectionHandlerRegistry.getInstance().registerHandler(AstraConnectionHandler.INSTANCE);
		// The GUI keys must equal the type strings in the files and in connectionGuisOpen; the
		// cassandra GUI uses the literal, and the other two use their handler's getType().
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(CassandraConnectionGUI::new, "nosql:cassandra-cluster");
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(MongoDBConnectionGUI::new, MONGO.getType());
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(AstraConnectionGUI::new, AstraConnectionHandler.INSTANCE.getType());
	}

	@AfterAll
	static void stop() {
		// The client is closed before the server is shut down, so it does not lose its server
		// while still open.
		client.close();
		server.shutdownNow();
	}

	/**
	 * The name is the repository entry under //Local, e.g. "hostport" for hostport.conninfo. The
	 * cast throws if the entry found is not a connection entry.
	 */
	private static ConnectionInformation stored(String name) throws Exception {
		return ((ConnectionEntry) new RepositoryLocation("//Local/" + name).locateEntry()).getConnectionInformation();
	}

	@Test
	void startReportsTheRefusalAndTheOperatorsCannotBeMade() throws Exception {
		// Calling start a second time returns the extension list, in which the "nosql" entry must
		// be flagged as refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("nosql") && e.isRefused()));
		// Eight operator keys are checked; creating each one must throw, and the key is passed as
		// the assertion message so a failure names the operator.
		for (String key : List.of("read_cassandra", "execute_cql", "write_cassandra", "delete_cassandra", "write_mongodb",
				"update_mongodb", "delete_mongodb", "execute_mongodb_command")) {
			assertThrows(Throwable.class, () -> OperatorService.createOperator("nosql:" + key), key);
		}
	}

	@Test
	void mongoConnectionTestByHostAndPortOrByString() throws Exception {
		assertEquals(TestResult.Type.SUCCESS, MONGO.test(new TestExecutionContext<>(stored("hostport"))).getType());
		assertEquals(TestResult.Type.SUCCESS, MONGO.test(new TestExecutionContext<>(stored("string"))).getType());
		// The FAILURE result carries the resolved error text as its message key, so the expected
		// values are built with I18N.getErrorMessage.
		TestResult noDb = MONGO.test(new TestExecutionContext<>(stored("nodb")));
		assertEquals(TestResult.Type.FAILURE, noDb.getType());
		assertEquals(I18N.getErrorMessage("error.mongo.no_db_name"), noDb.getMessageKey());
		assertEquals(I18N.getErrorMessage("error.mongo.ca_file_not_found"), MONGO.test(new TestExecutionContext<>(stored("missingca"))).getMessageKey());
		assertEquals(I18N.getErrorMessage("error.no_auth_data_defined"), MONGO.test(new TestExecutionContext<>(stored("nouser"))).getMessageKey());
	}

	@Test
	void configurableReachesTheDatabaseAndItsCollections() throws Exception {
		// The second argument is null here. cleanUp runs in finally, so the adapter is released
		// even when an assertion fails.
		MongoDBConfigurable configurable = MONGO.getAdapter(stored("hostport"), null);
		try {
			List<String> names = configurable.getConnection().listCollectionNames().into(new ArrayList<>());
			// The names are sorted before comparing, so the order in which the server lists
			// collections does not matter.
			assertEquals(List.of("customers", "orders"), names.stream().sorted().toList());
			assertTrue(MongoDBUtils.collectionExists(configurable.getConnection(), "orders"));
			assertFalse(MongoDBUtils.collectionExists(configurable.getConnection(), "invoices"));
		} finally {
			configurable.cleanUp();
		}
		// The lambda covers both getAdapter and getConnection, so the test passes whichever of the
		// two throws the ConfigurationException.
		assertThrows(ConfigurationException.class, () -> MONGO.getAdapter(stored("nodb"), null).getConnection());
	}

	@Test
	void invalidJsonIsRefusedAsTheOperatorsReportIt() {
		assertEquals("pen", MongoDBUtils.parseToBsonDocument("{\"item\": \"pen\"}").getString("item"));
		// MongoDBConnector.doWork turns this into nosql.mongodb.invalid_json_object
		assertThrows(IllegalArgumentException.class, () -> MongoDBUtils.parseToBsonDocument("{item: "));
		// A UserError with a null operator still resolves the key to its message text.
		assertEquals("A document is not valid JSON.", new UserError(null, "nosql.mongodb.invalid_json_object").getMessage());
	}

	@Test
	void astraValidationNamesTheMissingBundle() throws Exception {
		// A newly created Astra connection has no secure bundle, so validation fails on
		// basic.cloud_secure_connect_bundle and the connection test fails as well.
		ConnectionInformation astra = AstraConnectionHandler.INSTANCE.createNewConnectionInformation("astra");
		ValidationResult result = AstraConnectionHandler.INSTANCE.validate(astra);
		assertEquals(ValidationResult.Type.FAILURE, result.getType());
		assertEquals(I18N.getErrorMessage("error.astra.no_secure_bundle_defined"), result.getParameterErrorMap().get("basic.cloud_secure_connect_bundle"));
		TestResult test = AstraConnectionHandler.INSTANCE.test(new TestExecutionContext<>(astra));
		assertEquals(TestResult.Type.FAILURE, test.getType());

		// The "gone" directory is never created, so the bundle path named in other_files does not
		// exist and validation reports a different error key than the empty case above.
		Path gone = dir.resolve("gone").resolve(AstraConnectionHandler.SECURE_BUNDLE_FILENAME);
		Files.writeString(dir.resolve("repositories").resolve("Local").resolve("astra.conninfo"), "type=nosql:astra\n"
				+ "basic.username=u\nbasic.password=p\nbasic.keyspace=k\nother_files=" + gone + "\n");
		assertEquals(I18N.getErrorMessage("error.astra.secure_bundle_file_does_not_exist"),
				AstraConnectionHandler.INSTANCE.validate(stored("astra")).getParameterErrorMap().get("basic.cloud_secure_connect_bundle"));
	}

	@Test
	void cassandraConnectionTestReportsAnUnreachableCluster() throws Exception {
		// Nothing listens on the reserved port, so the test fails; the message must contain the
		// contact point.
		TestResult result = ConnectionHandlerRegistry.getInstance().getHandler("nosql:cassandra-cluster")
				.test(new TestExecutionContext<>(stored("cassandra")));
		assertEquals(TestResult.Type.FAILURE, result.getType());
		assertTrue(result.getMessageKey().contains("127.0.0.1"), result.getMessageKey());
	}

	@Test
	void datastaxSelectorAcceptsCassandraAndAstraConnectionsOnly() throws Exception {
		// The core operator only holds the connection_entry parameter that the selector reads.
		Operator operator = OperatorService.createOperator("core:retrieve");
		DatastaxConnectionSelector selector = new DatastaxConnectionSelector(operator);
		// The cassandra entry has the selector's type, so the check returns null. Switching to the
		// MongoDB entry then yields a connection.mismatched_type error.
		operator.setParameter("connection_entry", "//Local/cassandra");
		assertEquals("nosql:cassandra-cluster", selector.getConnectionType());
		assertNull(selector.checkConnectionTypeMatch(operator));
		operator.setParameter("connection_entry", "//Local/hostport");
		ProcessSetupError error = selector.checkConnectionTypeMatch(operator);
		assertTrue(error.getMessage().contains("connection.mismatched_type"), error.getMessage());
	}

	@Test
	void connectionGuisOpen() throws Exception {
		ConnectionHandlerRegistry registry = ConnectionHandlerRegistry.getInstance();
		for (String type : List.of("nosql:mongodb_instance", "nosql:cassandra-cluster", "nosql:astra")) {
			// Single-element arrays carry the GUI and dialog out of the lambda that runs on the
			// event thread.
			AbstractConnectionGUI[] gui = new AbstractConnectionGUI[1];
			JDialog[] dialog = new JDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				gui[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(null,
						registry.getHandler(type).createNewConnectionInformation("new"), null, true);
				dialog[0] = gui[0].createDialog();
			});
			// The tabbed pane is expected to be the first child of the dialog's content pane; the
			// cast fails otherwise.
			JTabbedPane tabs = (JTabbedPane) dialog[0].getContentPane().getComponent(0);
			assertTrue(tabs.getTabCount() > 0, type);
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}

	@Test
	void contactPointActionsKeepTheClusterParameters() throws Exception {
		Opened gui = open("nosql:cassandra-cluster");
		JButton add = button(gui, "connection.add_endpoint");
		// The host text field is found among the siblings of the add button inside the same
		// parent.
		JTextField field = (JTextField) java.util.Arrays.stream(add.getParent().getComponents())
				.filter(JTextField.class::isInstance).findFirst().orElseThrow();
		// The first JList in depth-first order is taken as the contact point list.
		JList<?> list = all(gui.dialog().getContentPane(), JList.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// Trace: adding h1, h2 and h3 makes h1 the main contact point and the rest
			// contact_points. Moving index 2 (h3) up gives h1, h3, h2, so main stays h1 and
			// contact_points becomes "h3,h2".
			for (String host : List.of("h1", "h2", "h3")) {
				field.setText(host);
				add.doClick();
			}
			list.setSelectedIndex(2);
			button(gui, "connection.move_entry_up").doClick();
		});
		assertEquals("h1", gui.gui().getConnectionModel().getParameter("basic", "main_contact_point").getValue());
		assertEquals("h3,h2", gui.gui().getConnectionModel().getParameter("basic", "contact_points").getValue());
		SwingUtilities.invokeAndWait(() -> {
			// Removing index 0 (h1) promotes the next entry, h3, to main contact point and leaves
			// "h2" as the only other point.
			list.setSelectedIndex(0);
			button(gui, "connection.remove_endpoint").doClick();
		});
		assertEquals("h3", gui.gui().getConnectionModel().getParameter("basic", "main_contact_point").getValue());
		assertEquals("h2", gui.gui().getConnectionModel().getParameter("basic", "contact_points").getValue());
		SwingUtilities.invokeAndWait(gui.dialog()::dispose);
	}

	@Test
	void urlModeToggleSwitchesBetweenHostAndString() throws Exception {
		Opened gui = open("nosql:mongodb_instance");
		// Radio buttons come in component order; index 1 is the connection string mode.
		List<JRadioButton> modes = all(gui.dialog().getContentPane(), JRadioButton.class);
		// By default the host field is enabled and the string is disabled. Clicking the second
		// radio button sets use_connection_string to "true" and swaps which of the two is enabled.
		assertTrue(gui.gui().getConnectionModel().getParameter("basic", "instance_host").isEnabled());
		assertFalse(gui.gui().getConnectionModel().getParameter("basic", "connection_string").isEnabled());
		SwingUtilities.invokeAndWait(() -> modes.get(1).doClick());
		assertEquals("true", gui.gui().getConnectionModel().getParameter("basic", "use_connection_string").getValue());
		assertFalse(gui.gui().getConnectionModel().getParameter("basic", "instance_host").isEnabled());
		assertTrue(gui.gui().getConnectionModel().getParameter("basic", "connection_string").isEnabled());
		SwingUtilities.invokeAndWait(gui.dialog()::dispose);
	}

	/**
	 * Pairs a connection GUI with the dialog it created, so the helpers can reach both the model
	 * and the Swing components.
	 */
	private record Opened(AbstractConnectionGUI gui, JDialog dialog) {}

	/**
	 * Creates a new connection of the type, builds its GUI and dialog on the event thread, and
	 * hands them back through a one-element array.
	 */
	private static Opened open(String type) throws Exception {
		Opened[] opened = new Opened[1];
		SwingUtilities.invokeAndWait(() -> {
			AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(type).edit(null,
					ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation("new"), null, true);
			opened[0] = new Opened(gui, gui.createDialog());
		});
		return opened[0];
	}

	/**
	 * Returns the first button whose Action has the key as ACTION_COMMAND_KEY. Buttons without an
	 * Action are skipped, and orElseThrow throws NoSuchElementException when none match.
	 */
	private static JButton button(Opened opened, String actionKey) {
		return all(opened.dialog().getContentPane(), JButton.class).stream()
				.filter(b -> b.getAction() != null && actionKey.equals(b.getAction().getValue(Action.ACTION_COMMAND_KEY)))
				.findFirst().orElseThrow();
	}

	/**
	 * Walks the tree depth-first in pre-order and includes the starting component itself. A
	 * matching container is still searched, so nested matches are collected too.
	 */
	private static <T> List<T> all(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}
}
