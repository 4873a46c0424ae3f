/*
 * Tests the generic JDBC connection type against a local PostgreSQL, with the driver loaded from a
 * jar in the driver files folder. After the launcher registers the extension, every test takes the
 * registered handler and builds connections with connection(). That helper layers chosen values
 * onto the handler's defaults, and postgres() adds the values for the test database. The tests
 * then cover driver discovery and isolated loading, validation, real connection tests and
 * connects, table metadata, reading a query into an example set, legacy migration and saving, and
 * the dialog's background lookup of table types. Some tests create and drop a table or rewrite the
 * user's connections file.
 */
package com.solrevex.extension.jdbc.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.jdbc.operator.io.DatabaseDataReader;
import com.solrevex.extension.jdbc.tools.jdbc.ColumnIdentifier;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.jdbc.tools.jdbc.DriverAdapter;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.extension.jdbc.tools.jdbc.TableName;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.Ontology;

/**
 * The generic JDBC connection type against the loopback PostgreSQL that .ci/run starts (database, user and password
 * "solrevex_test"), with the PostgreSQL driver as a driver file named by the driver files setting (not on the class
 * path).
 */
class JDBCConnectionTest {

	/**
	 * Key under which the handler is looked up in the registry and the type given to every
	 * connection built here.
	 */
	private static final String TYPE = "jdbc_connectors:jdbc";
	/**
	 * Used as the database name, the user name and the correct password.
	 */
	private static final String DB = "solrevex_test";
	private static final String DRIVER = "org.postgresql.Driver";

	private static JDBCConnectionHandler handler;

	@BeforeAll
	static void start() throws Exception {
		// The launcher must register the extension before the handler can be found under TYPE.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		handler = (JDBCConnectionHandler) ConnectionHandlerRegistry.getInstance().getHandler(TYPE);
	}

	private static Path driverJar() {
		// The system property must be set; the path is normalized so it can equal the paths the
		// handler returns, which the assertions compare with contains and equals.
		return Paths.get(System.getProperty(JDBCProperties.PROPERTY_JDBC_DRIVER_FILES), "postgresql.jar").normalize();
	}

	/** A new connection with the given values ("group.key" -> value) set. */
	private static ConnectionInformation connection(Map<String, String> values) {
		// Supplies the default groups and parameters that the given values are layered onto.
		ConnectionInformation fresh = handler.createNewConnectionInformation("pg");
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder("pg", TYPE);
		List<String> groups = new ArrayList<>(fresh.getConfiguration().getGroupMap().keySet());
		// Every key needs a dot, otherwise substring(0, -1) throws; a group named only in the
		// values, such as jdbc_properties, is appended after the default groups.
		values.keySet().stream().map(k -> k.substring(0, k.indexOf('.'))).filter(g -> !groups.contains(g)).forEach(groups::add);
		for (String group : groups) {
			List<ConfigurationParameter> parameters = new ArrayList<>();
			for (ConfigurationParameter p : fresh.getConfiguration().getGroupMap().getOrDefault(group, List.of())) {
				String key = group + "." + p.getName();
				// A replaced parameter is rebuilt from its name and encryption flag alone, so any
				// other attribute of the default parameter is not carried over.
				parameters.add(values.containsKey(key)
						? ParameterUtility.getCPBuilder(p.getName(), p.isEncrypted()).withValue(values.get(key)).build() : p);
			}
			// Keys that name no default parameter are added as new parameters, e.g.
			// jdbc_properties.ApplicationName becomes ApplicationName in group jdbc_properties.
			values.forEach((key, value) -> {
				if (key.startsWith(group + ".") && parameters.stream().noneMatch(p -> key.equals(group + "." + p.getName()))) {
					parameters.add(ParameterUtility.getCPBuilder(key.substring(group.length() + 1)).withValue(value).build());
				}
			});
			builder.withKeys(group, parameters);
		}
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	private static ConnectionInformation postgres(String password) {
		// The host is not set, so the handler's default host applies, which the connect test
		// expects to be localhost.
		return connection(Map.of("jdbc_driver.driver_class", DRIVER, "jdbc_driver.urlprefix", "jdbc:postgresql://",
				"db_config.port", "5432", "db_config.database", DB, "credentials.user", DB, "credentials.password", password));
	}

	@Test
	void extensionRegistersHandlerAndDialogAndFindsTheDriverInItsFile() throws Exception {
		// The registry hands out the handler's singleton, not a separate copy.
		assertSame(JDBCConnectionHandler.INSTANCE, handler);
		assertTrue(handler.isInitialized());
		assertNotNull(ConnectionGUIRegistry.INSTANCE.getGUIProvider(TYPE));
		assertEquals(List.of(DRIVER), JDBCTools.getJDBCDriver(driverJar().toFile()));
		// the driver is on no class path: it was loaded from its file, child-first, and registered wrapped
		assertThrows(ClassNotFoundException.class, () -> Class.forName(DRIVER));
		Driver registered = Collections.list(DriverManager.getDrivers()).stream()
				.filter(d -> d instanceof DriverAdapter a && a.getDriver().getClass().getName().equals(DRIVER)).findFirst().orElseThrow();
		assertTrue(((DriverAdapter) registered).getDriver().getClass().getClassLoader() instanceof ConnectionIsolationClassLoader);
		// the driver files' loader holds every driver file of the folder
		assertTrue(handler.getRelatedJarFiles(DRIVER, null).contains(driverJar()));
		assertTrue(handler.getRelatedJarFiles(postgres(DB)).contains(driverJar()));
		// An unknown driver class yields an empty list rather than an exception.
		assertEquals(List.of(), handler.getRelatedJarFiles("no.such.Driver", null));
	}

	@Test
	void validateChecksRequiredValuesByUrlModeAndFetchSize() {
		// A new connection holds only defaults, so the error map lists exactly the parameters that
		// have no default and are required.
		ValidationResult fresh = handler.validate(handler.createNewConnectionInformation("new"));
		assertEquals(ValidationResult.Type.FAILURE, fresh.getType());
		// host, URL prefix and separator have defaults; driver class and port do not; the database is optional
		assertEquals(Map.of("jdbc_driver.driver_class", "validation.required", "db_config.port", "validation.required"),
				fresh.getParameterErrorMap());
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(postgres(DB)).getType());

		ConnectionInformation manual = connection(Map.of("jdbc_driver.driver_class", DRIVER));
		// The copy differs only in that the URL parameter keeps its value but is disabled.
		ConnectionConfigurationBuilder b = new ConnectionConfigurationBuilder("m", TYPE);
		manual.getConfiguration().getGroupMap().forEach((group, parameters) -> b.withKeys(group, parameters.stream()
				.map(p -> p.getName().equals("URL") ? ParameterUtility.getCPBuilder("URL").withValue(p.getValue()).disable().build() : p)
				.collect(Collectors.toList())));
		// In this mode the only error is the manual URL, even though no port was set, so the port
		// requirement does not apply here.
		assertEquals(Map.of("db_config.manual_url", "validation.required"),
				handler.validate(new ConnectionInformationBuilder(b.build()).build()).getParameterErrorMap());

		// A HashMap is used because Map.of is immutable and fetchSize is replaced three times
		// below.
		Map<String, String> values = new java.util.HashMap<>(Map.of("jdbc_driver.driver_class", DRIVER, "db_config.port", "5432"));
		values.put("jdbc_advanced.fetchSize", "-1");
		assertEquals(Map.of("jdbc_advanced.fetchSize", "validation.failed"), handler.validate(connection(values)).getParameterErrorMap());
		values.put("jdbc_advanced.fetchSize", "abc");
		assertEquals(Map.of("jdbc_advanced.fetchSize", "validation.failed"), handler.validate(connection(values)).getParameterErrorMap());
		// A blank fetch size validates, so whitespace counts as not set, whereas -1 and abc count
		// as invalid.
		values.put("jdbc_advanced.fetchSize", " ");
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(connection(values)).getType());
	}

	@Test
	void testOpensARealConnectionAndReportsAWrongPassword() {
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(postgres(DB))).getType());
		TestResult wrong = handler.test(new TestExecutionContext<>(postgres("wrong")));
		assertEquals(TestResult.Type.FAILURE, wrong.getType());
		assertEquals("test.connection_failed", wrong.getMessageKey());
		// The first argument carries the server's own reason for refusing the login.
		assertTrue(wrong.getArguments().get(0).contains("password authentication failed"), wrong.getArguments().toString());
		// A context without a connection is reported as not supported.
		assertEquals(TestResult.Type.NOT_SUPPORTED, handler.test(new TestExecutionContext<>(null)).getType());
	}

	@Test
	void connectPassesDriverPropertiesAndCredentialsWinOverThem() throws Exception {
		ConnectionInformation connection = connection(Map.of("jdbc_driver.driver_class", DRIVER, "jdbc_driver.urlprefix",
				"jdbc:postgresql://", "db_config.port", "5432", "db_config.database", DB, "credentials.user", DB,
				"credentials.password", DB, "jdbc_properties.ApplicationName", "jdbc-test", "jdbc_properties.user", "nobody"));
		// Resources close in reverse order: result set, statement, then the handler.
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, connection);
				Statement st = db.createStatement(false, false);
				ResultSet rs = st.executeQuery("SELECT current_setting('application_name'), current_user")) {
			// The URL is made of the prefix, the default host, the port, the "/" separator and the
			// database name.
			assertEquals("jdbc:postgresql://localhost:5432/" + DB, db.getDatabaseUrl());
			rs.next();
			assertEquals("jdbc-test", rs.getString(1));
			// The driver property ApplicationName reaches the server, but user=nobody does not,
			// because the credentials user wins over it.
			assertEquals(DB, rs.getString(2));
		}
	}

	@Test
	void tablesAreListedAndAQueryIsReadIntoATypedExampleSet() throws Exception {
		// The dashes are removed because they are not allowed in an unquoted identifier; the UUID
		// is lower case, so the name matches how PostgreSQL stores it for the lookup below.
		String table = "items_" + UUID.randomUUID().toString().replace("-", "");
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, postgres(DB))) {
			try (Statement st = db.createStatement(false, false)) {
				st.execute("CREATE TABLE " + table + " (id integer, price numeric(6,2), name varchar(20), active boolean, created timestamp)");
			}
			try {
				try (PreparedStatement insert = db.getConnection().prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?)")) {
					insert.setInt(1, 1);
					insert.setDouble(2, 2.5);
					insert.setString(3, "apple");
					insert.setBoolean(4, true);
					insert.setTimestamp(5, new Timestamp(86_400_000L));
					insert.executeUpdate();
					insert.setInt(1, 2);
					// The second row has NULL for price and for the timestamp, to check how
					// missing values are read.
					insert.setNull(2, java.sql.Types.NUMERIC);
					insert.setString(3, "pear");
					insert.setBoolean(4, false);
					insert.setNull(5, java.sql.Types.TIMESTAMP);
					insert.executeUpdate();
				}
				Map<TableName, List<ColumnIdentifier>> tables = db.getAllTableMetaData(null, 0, 0, true);
				// The key must equal the table name, schema public, catalog DB and two nulls for
				// the lookup to succeed.
				List<ColumnIdentifier> columns = tables.get(new TableName(table, "public", DB, null, null));
				assertNotNull(columns, tables.keySet().toString());
				assertEquals(List.of("id", "price", "name", "active", "created"),
						columns.stream().map(ColumnIdentifier::columnName).collect(Collectors.toList()));
				// Listing with false as the last argument must still include the new table.
				assertTrue(db.getAllTableMetaData(null, 0, 0, false).keySet().stream().anyMatch(t -> t.getTableName().equals(table)));

				ExampleSet set;
				try (Statement st = db.createStatement(false, false); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY id")) {
					// Zero and the two nulls are passed to the reader as they stand; only the
					// built example set is checked.
					set = DatabaseDataReader.createExampleTable(rs, DatabaseDataReader.getAttributes(rs), 0, null, null).build();
				}
				assertEquals(2, set.size());
				// The column types map to integer, numeric to real, varchar to polynominal,
				// boolean to binominal and timestamp to date-time.
				assertEquals(List.of(Ontology.INTEGER, Ontology.REAL, Ontology.POLYNOMINAL, Ontology.BINOMINAL, Ontology.DATE_TIME),
						List.of("id", "price", "name", "active", "created").stream()
								.map(n -> set.getAttributes().get(n).getValueType()).collect(Collectors.toList()));
				Example first = set.getExample(0);
				Example second = set.getExample(1);
				assertEquals(2.5, first.getValue(set.getAttributes().get("price")));
				assertEquals("apple", first.getValueAsString(set.getAttributes().get("name")));
				assertEquals("false", second.getValueAsString(set.getAttributes().get("active")));
				// The date-time value is the timestamp's epoch milliseconds, held as a double.
				assertEquals(new Timestamp(86_400_000L).getTime(), (long) first.getValue(set.getAttributes().get("created")));
				// SQL NULL becomes NaN for both the numeric and the date-time column.
				assertTrue(Double.isNaN(second.getValue(set.getAttributes().get("price"))));
				assertTrue(Double.isNaN(second.getValue(set.getAttributes().get("created"))));
			} finally {
				// The table is dropped in finally, so a failed assertion does not leave it in the
				// database.
				try (Statement st = db.createStatement(false, false)) {
					st.execute("DROP TABLE " + table);
				}
			}
		}
	}

	@Test
	void convertMigratesALegacyEntryWithItsDriverFile() throws Exception {
		JDBCProperties postgres = new JDBCProperties("PostgreSQL", "5432", "jdbc:postgresql://", "/", new String[] { DRIVER },
				driverJar().toString());
		// The entry is given no port, so the 5432 expected below must come from the PostgreSQL
		// properties' default.
		FieldConnectionEntry legacy = new FieldConnectionEntry("old", postgres, "localhost", null, DB, DB, DB.toCharArray(),
				new Properties(), null);
		assertTrue(handler.canConvert(legacy));
		ConnectionInformation converted = handler.convert(legacy);
		assertEquals("5432", converted.getConfiguration().getValue("db_config.port"));
		assertEquals(DRIVER, converted.getConfiguration().getValue("jdbc_driver.driver_class"));
		// The legacy entry has empty Properties, so no driver properties group is created.
		assertFalse(converted.getConfiguration().getGroupMap().containsKey("jdbc_properties"));
		// The driver file named in the legacy properties becomes the connection's only library
		// file.
		assertEquals(List.of(driverJar()), converted.getLibraryFiles());
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(converted).getType());
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(converted)).getType());
	}

	@Test
	void savingALegacyConnectionKeepsTheOneWhoseNameItBegins() throws Exception {
		// This overwrites the user's connections file with two entries, db and db.prod, whose keys
		// share the db. prefix.
		Files.writeString(FileSystemService.getUserSolreVexDir().toPath().resolve(DatabaseConnectionService.CONNECTIONS_FILE),
				"db.url_prefix=jdbc:postgresql://\ndb.host=old\ndb.prod.url_prefix=jdbc:postgresql://\ndb.prod.host=prod\n");
		// Re-reads the file just written, so the service sees both entries before the save.
		DatabaseConnectionService.init();
		JDBCProperties postgres = new JDBCProperties("PostgreSQL", "5432", "jdbc:postgresql://", "/", new String[] { DRIVER }, null);
		DatabaseConnectionService.saveConnectionEntry(new FieldConnectionEntry("db", postgres, "localhost", "5432", DB, DB,
				DB.toCharArray(), new Properties(), null));
		assertEquals("localhost", ((FieldConnectionEntry) DatabaseConnectionService.getConnectionEntry("db")).getHost());
		// Saving db must replace only its own keys and leave db.prod's host untouched, despite the
		// shared prefix.
		assertEquals("prod", ((FieldConnectionEntry) DatabaseConnectionService.getConnectionEntry("db.prod")).getHost());
	}

	@Test
	void connectionDialogOpensWithItsTabsAndReadsTableTypesFromTheDatabase() throws Exception {
		ConnectionInformation connection = postgres(DB);
		AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(TYPE).edit(null, connection,
				new RepositoryLocation("//Local Repository/pg"), true);
		JDialog[] dialog = new JDialog[1];
		// The dialog is created and shown on the event dispatch thread; invokeAndWait returns once
		// both calls have run.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = gui.createDialog();
			dialog[0].setVisible(true);
		});
		try {
			JTabbedPane tabs = (JTabbedPane) dialog[0].getContentPane().getComponent(0);
			assertEquals(List.of("Database", "Advanced", "Driver"),
					List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
			// the advanced tab asks the database for its table types in the background
			var tableTypes = gui.getConnectionModel().getOrCreateTransientProperty(JDBCConnectionHandler.TRANSIENT_PROPERTY_ALL_TABLE_TYPES, "");
			// A nanoTime deadline of 30 seconds is used because nanoTime is monotonic; the loop
			// checks every 100 ms and stops early once the type appears.
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			while (!tableTypes.get().contains("MATERIALIZED VIEW") && System.nanoTime() < end) {
				Thread.sleep(100);
			}
			assertTrue(tableTypes.get().contains("MATERIALIZED VIEW"), tableTypes.get());
		} finally {
			// The dialog is disposed on the event dispatch thread in finally, so a failed
			// assertion does not leave the window open.
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}
}
