package com.solrevex.extension.hive;

import java.awt.Component;
import java.util.List;
import java.awt.Container;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.extension.hive.operator.HiveConnectionGui;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.hive.operator.HiveConfigurator;
import com.solrevex.extension.hive.operator.HiveConnection;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Hive connector's URL (direct or through Knox), helpers, dialog, and the code's errors where no HiveServer2
 * answers; HiveServerTest reads from one.
 */
class HiveConnectorTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Path repo = Files.createDirectories(dir.resolve("repo"));
		// The connection file holds key=value lines: the type first, then parameters prefixed with
		// their group name, basic.
		Files.writeString(repo.resolve("hive.conninfo"), String.join("\n", "type=hive_connector:hive",
				"basic.HiveServer_host=127.0.0.1", "basic.HiveServer_port=1", "basic.Hive_username=hive", "basic.Hive_password=secret"));
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("hive_test", repo.toFile()));
	}

	/**
	 * The connection is configured from the map first and named h afterwards.
	 */
	private static HiveConnection connection(Map<String, String> values) {
		HiveConnection connection = new HiveConnection();
		connection.configure(values);
		connection.setName("h");
		return connection;
	}

	@Test
	void initRegistersTheHiveTypeAndTheUrlIsDirectOrThroughKnox() {
		assertTrue(ConnectionHandlerRegistry.getInstance().getHandler("hive_connector:hive") instanceof HiveConfigurator);
		// A `HashMap` copy is used because `Map.of` is immutable and the Knox keys are added to it
		// later.
		Map<String, String> values = new HashMap<>(Map.of(HiveConfigurator.PARAMETER_HIVE_HOST, "hs2", HiveConfigurator.PARAMETER_HIVE_PORT,
				"10000", HiveConfigurator.PARAMETER_JDBC_POSTFIX, ";transportMode=binary"));
		// an empty session variable before the postfix, which the driver skips
		assertEquals("jdbc:hive2://hs2:10000/;;transportMode=binary", connection(values).getUrl());
		values.putAll(Map.of(HiveConfigurator.PARAMETER_USE_KNOX, "true", HiveConfigurator.PARAMETER_KNOX_HOST, "knox",
				HiveConfigurator.PARAMETER_KNOX_PORT, "8443", HiveConfigurator.PARAMETER_KNOX_GATEWAY_PATH, "/gateway/default/hive",
				HiveConfigurator.PARAMETER_TRUSTSTORE, "C:\\keys\\t.jks", HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD, "pw"));
		// With Knox on, the host and port come from the Knox settings instead of the HiveServer2
		// ones.
		String knox = connection(values).getUrl();
		assertTrue(knox.startsWith("jdbc:hive2://knox:8443/;"), knox);
		// The parts after the first ; are compared as a set, so order is not checked, but `Set.of`
		// throws on duplicates; the trust store path's backslashes become forward slashes.
		assertEquals(Set.of("ssl=true", "transportMode=http", "httpPath=/gateway/default/hive", "sslTrustStore=C:/keys/t.jks",
				"trustStorePassword=pw", "transportMode=binary"), Set.of(knox.substring(knox.indexOf(";") + 1).split(";")));
		// Only the values of trustStorePassword and password become ***; the trust store path is
		// left as it is.
		assertEquals("jdbc:hive2://knox:8443/;sslTrustStore=x.jks;trustStorePassword=***;password=***",
				HiveHandler.maskSensitiveData("jdbc:hive2://knox:8443/;sslTrustStore=x.jks;trustStorePassword=pw;password=pw2"));
	}

	@Test
	void queriesAndTablesAsHiveReadsThem() {
		// The line comment goes with its newline, and the block comment leaves the space before
		// it, hence two spaces before FROM.
		assertEquals("SELECT a  FROM t", HiveHandler.removeComments("-- the rows\nSELECT a /* all of them */FROM t\n"));
		assertEquals("", HiveHandler.removeComments("/* nothing */ -- at all"));
		// Names are wrapped in backticks, and an empty database name drops the prefix.
		assertEquals("`db`.`items`", new TableName("items", "db", null).toString());
		assertEquals("`items`", new TableName("items", "", null).toString());
		// Only the text after FAILED: in the driver's message is kept.
		assertEquals("SemanticException [Error 10001]: Line 1:14 Table not found 'x'", HiveHandler.extractMessageFromSqlError(new SQLException(
				"Error while compiling statement: FAILED: SemanticException [Error 10001]: Line 1:14 Table not found 'x'")));
	}

	@Test
	void readingATableEndsAtTheConnection() throws Exception {
		// The operator takes its connection from the stored repository entry and reads table
		// items.
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"hive_connector:read_hive\" name=\"Hive\"><parameter key=\"connection_source\" value=\"repository\"/>"
				+ "<parameter key=\"connection_entry\" value=\"//hive_test/hive\"/><parameter key=\"table name\" value=\"items\"/></operator>"
				+ "<connect from_op=\"Hive\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>");
		UserError error = assertThrows(UserError.class, process::run);
		assertEquals("hive.hive_error_connection", error.getErrorIdentifier());
		// The first error argument is the URL, built from the stored host and port with nothing
		// after the ; because no postfix is set.
		assertEquals("jdbc:hive2://127.0.0.1:1/;", error.getArguments()[0]);
	}

	@Test
	void theConnectionTestFailsAndEndsItsThread() throws Exception {
		// Threads alive before the action are remembered, so only ones it started are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActionResult result = connection(Map.of(HiveConfigurator.PARAMETER_HIVE_HOST, "127.0.0.1", HiveConfigurator.PARAMETER_HIVE_PORT, "1"))
				.getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, result.getResult());
		Set<Thread> left = Set.of();
		// The loop polls up to 50 times at 100 ms, about five seconds, for new, live, non-daemon
		// threads to end.
		for (int i = 0; i < 50; i++) {
			left = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.isAlive() && !t.isDaemon())
					.collect(Collectors.toSet());
			if (left.isEmpty()) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(Set.of(), left);
	}

	@Test
	void theDialogSwitchesBetweenTheHiveServerAndKnoxFields() throws Exception {
		// The main window serves as the dialog's owner and is disposed in the finally block even
		// if an assertion fails.
		MainFrame frame = Launcher.openMainWindow();
		try {
			// the stored connection names no Knox flag: the box starts unticked
			ConnectionInformation stored = ((ConnectionEntry) new RepositoryLocation("//hive_test/hive").locateEntry()).getConnectionInformation();
			AbstractConnectionGUI[] gui = new AbstractConnectionGUI[1];
			JDialog[] dialog = new JDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				// The GUI and its dialog are made on the event thread and handed out through
				// one-element arrays.
				gui[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider("hive_connector:hive").edit(frame, stored, null, true);
				dialog[0] = gui[0].createDialog();
			});
			assertInstanceOf(HiveConnectionGui.class, gui[0]);
			ConnectionParameterGroupModel basic = gui[0].getConnectionModel().getParameterGroup("basic");
			// With the box unticked, the HiveServer2 host is enabled and the Knox host is not.
			assertEquals(List.of(true, false), List.of(basic.getParameter(HiveConfigurator.PARAMETER_HIVE_HOST).isEnabled(),
					basic.getParameter(HiveConfigurator.PARAMETER_KNOX_HOST).isEnabled()));
			// The first check box found depth-first is taken to be the Knox box.
			JCheckBox knox = find(dialog[0].getContentPane());
			SwingUtilities.invokeAndWait(knox::doClick);
			assertEquals(List.of(false, true), List.of(basic.getParameter(HiveConfigurator.PARAMETER_HIVE_HOST).isEnabled(),
					basic.getParameter(HiveConfigurator.PARAMETER_KNOX_HOST).isEnabled()));
			// After ticking, the Knox host is among the parameters offered for injection.
			assertTrue(gui[0].getInjectableParameters(basic).stream().anyMatch(p -> p.getName().equals(HiveConfigurator.PARAMETER_KNOX_HOST)));
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static JCheckBox find(Container container) {
		for (Component component : container.getComponents()) {
			// `JCheckBox` is tested before `Container`, since a check box is also a container and
			// would otherwise be searched instead of returned.
			JCheckBox found = component instanceof JCheckBox box ? box : component instanceof Container inner ? find(inner) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
