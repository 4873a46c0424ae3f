/*
 * Starts HiveServer2 as a child JVM on a free loopback port, using a generated hive-site.xml whose
 * metastore is an embedded Derby database inside the JUnit temporary folder. Once the port accepts
 * connections, it creates an external table over a three-row CSV file and registers a local
 * repository holding a Hive connection entry for that port. The tests build processes from
 * read_hive operator XML, run them and compare the resulting example sets as lines of text, or ask
 * an operator and a HiveConnection for design-time metadata and a connection test. start must run
 * first, because the port, the table and the repository are static state shared by every test.
 */
package com.solrevex.extension.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.hive.operator.HiveConfigurator;
import com.solrevex.extension.hive.operator.HiveConnection;
import com.solrevex.extension.hive.operator.HiveExampleSource;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Hive reader against a HiveServer2 that the test starts on loopback in a JVM of its own, from the jars that
 * .ci/run copies to solrevex_hive/lib in the temporary folder (the setting solrevex.test.hive.lib names another
 * folder), over a table of a CSV file that the test writes; the driver is the build's driver file hive-jdbc.jar.
 */
class HiveServerTest {

	/**
	 * JUnit creates one folder for the whole class; it holds conf, metastore, warehouse, scratch,
	 * logs, the CSV data and the repository.
	 */
	@TempDir
	static Path dir;

	/**
	 * Stays null when start fails before the launch, which stop checks.
	 */
	static java.lang.Process server;

	/**
	 * Picked once in start and read by listening, url, the conninfo entry and the HiveConnection
	 * test.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Starts the platform in command-line mode before the driver lookup, the repository
		// registration and the process parsing below use it.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The system property wins; otherwise the folder is TMPDIR (or /tmp when TMPDIR is unset)
		// plus /solrevex_hive/lib, e.g. /var/tmp/solrevex_hive/lib.
		Path lib = Path.of(System.getProperty("solrevex.test.hive.lib",
				Objects.requireNonNullElse(System.getenv("TMPDIR"), "/tmp") + "/solrevex_hive/lib"));
		assertTrue(Files.isDirectory(lib), "No HiveServer2 jars in " + lib + " (.ci/run copies them)");
		// Binding port 0 lets the OS choose a free port; the socket closes at once so that
		// HiveServer2 can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path conf = Files.createDirectories(dir.resolve("conf"));
		StringBuilder site = new StringBuilder("<configuration>");
		// Map.of takes at most ten pairs, and all ten are used here, so fs.defaultFS is appended
		// separately below. Derby's create=true makes the metastore database on first use, and
		// autoCreateAll lets it build its schema tables.
		Map.of("hive.server2.thrift.bind.host", "127.0.0.1", "hive.server2.thrift.port", String.valueOf(port),
				"hive.server2.webui.port", "0", "hive.server2.enable.doAs", "false",
				"javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir.resolve("metastore") + ";create=true",
				"hive.metastore.schema.verification", "false", "datanucleus.schema.autoCreateAll", "true",
				"hive.metastore.warehouse.dir", dir.resolve("warehouse").toString(),
				"hive.exec.scratchdir", dir.resolve("scratch").toString(),
				"hive.exec.local.scratchdir", dir.resolve("local_scratch").toString())
				.forEach((k, v) -> site.append("<property><name>").append(k).append("</name><value>").append(v).append("</value></property>"));
		Files.writeString(conf.resolve("hive-site.xml"), site.append("<property><name>fs.defaultFS</name><value>file:///</value></property>")
				.append("</configuration>"));
		// The server runs on the same Java runtime as the test, found through java.home, and
		// writes its logs into the temporary folder.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx1g",
				"-Dhive.log.dir=" + dir.resolve("logs")));
		// Each package is opened to ALL-UNNAMED, the module of class-path code, so the server jars
		// may reflect into it; the module system refuses that otherwise.
		for (String open : List.of("java.base/java.lang", "java.base/java.util", "java.base/java.net", "java.base/java.lang.reflect",
				"java.base/java.io", "java.base/java.nio", "java.base/sun.nio.ch", "java.base/java.util.concurrent",
				"java.base/java.util.concurrent.atomic", "java.base/java.util.regex", "java.base/java.time", "java.sql/java.sql")) {
			command.addAll(List.of("--add-opens", open + "=ALL-UNNAMED"));
		}
		command.addAll(List.of("-cp", conf + File.pathSeparator + lib + File.separator + "*", "org.apache.hive.service.server.HiveServer2"));
		// Standard output and error go together into hiveserver2.log, which the failure messages
		// below name.
		server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("hiveserver2.log").toFile()).start();
		// Polls at most 240 times with 500 ms pauses, about two minutes, and stops early once the
		// port accepts. Each round first fails if the process has already ended.
		for (int i = 0; i < 240 && !listening(); i++) {
			assertTrue(server.isAlive(), "HiveServer2 ended: see " + dir.resolve("hiveserver2.log"));
			Thread.sleep(500);
		}
		// Covers the case where all 240 rounds pass without a listener.
		assertTrue(listening(), "HiveServer2 does not listen: see " + dir.resolve("hiveserver2.log"));

		Path data = Files.createDirectories(dir.resolve("items"));
		// The second row has an empty price, which the reads later show as a missing value
		// ("2,pear,?").
		Files.writeString(data.resolve("items.csv"), "1,apple,2.5\n2,pear,\n3,plum,1.25\n");
		// The same user as basic.Hive_username in the conninfo entry.
		Properties user = new Properties();
		user.put("user", "hive");
		// The driver is taken by class name through JDBCProperties and connected directly, without
		// DriverManager.
		try (Connection connection = JDBCProperties.getDriver(HiveHandler.DRIVER_CLASS, null).connect(url(), user);
				Statement statement = connection.createStatement()) {
			// EXTERNAL with a LOCATION of the folder's URI lets Hive read items.csv where it lies,
			// splitting each line at commas into id, name and price.
			statement.execute("CREATE EXTERNAL TABLE items (id INT, name STRING, price DOUBLE) ROW FORMAT DELIMITED "
					+ "FIELDS TERMINATED BY ',' LOCATION '" + data.toUri() + "'");
		}
		Path repo = Files.createDirectories(dir.resolve("repo"));
		// Stored as the entry "hive", so with the repository name below its address is
		// //hive_server/hive, as used in read.
		Files.writeString(repo.resolve("hive.conninfo"), String.join("\n", "type=hive_connector:hive",
				"basic.HiveServer_host=127.0.0.1", "basic.HiveServer_port=" + port, "basic.Hive_username=hive"));
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("hive_server", repo.toFile()));
	}

	/**
	 * True once a TCP connect succeeds within 200 ms; a refusal, a timeout or any other exception
	 * gives false.
	 */
	static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Empty database part after the slash, on the same host and port the server binds.
	 */
	static String url() {
		return "jdbc:hive2://127.0.0.1:" + port + "/;";
	}

	@AfterAll
	static void stop() throws Exception {
		// destroy asks the process to end; if it is still alive after 30 s, destroyForcibly kills
		// it and the wait is then unbounded.
		if (server != null) {
			server.destroy();
			if (!server.waitFor(30, TimeUnit.SECONDS)) {
				server.destroyForcibly().waitFor();
			}
		}
	}

	/** A read of the stored connection, its parameters as XML. */
	static String read(String name, String parameters) {
		// name must be R1, R2 and so on, because process connects outputs by those names.
		// parameters is inserted as raw XML, so a query must escape '>' as &gt;.
		return "<operator class=\"hive_connector:read_hive\" name=\"" + name + "\"><parameter key=\"connection_source\" value=\"repository\"/>"
				+ "<parameter key=\"connection_entry\" value=\"//hive_server/hive\"/>" + parameters + "</operator>";
	}

	static Process process(String... reads) throws Exception {
		// Wires read Ri's output to the result port "result i", so element i-1 of the run's
		// IOContainer is read i's set. For example, two reads give R1 to result 1 and R2 to result
		// 2.
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>");
		for (String read : reads) {
			xml.append(read);
		}
		for (int i = 1; i <= reads.length; i++) {
			xml.append("<connect from_op=\"R").append(i).append("\" from_port=\"output\" to_port=\"result ").append(i).append("\"/>");
		}
		return new Process(xml.append("</process></operator></process>").toString());
	}

	/**
	 * The first line is the attribute names in allAttributes order, then one line per example. A
	 * NaN value prints as ?, anything else as getValueAsString.
	 */
	static List<String> rows(ExampleSet set) {
		List<Attribute> attributes = new ArrayList<>();
		set.getAttributes().allAttributes().forEachRemaining(attributes::add);
		List<String> rows = new ArrayList<>(List.of(String.join(",", attributes.stream().map(Attribute::getName).toList())));
		for (Example example : set) {
			rows.add(String.join(",", attributes.stream().map(a -> Double.isNaN(example.getValue(a)) ? "?" : example.getValueAsString(a)).toList()));
		}
		return rows;
	}

	@Test
	void aTableAndAQueryReadIntoExampleSets() throws Exception {
		// R1 reads the whole table. R2's query reaches Hive with &gt; decoded to >, keeping ids 2
		// and 3, so the output has pear's missing price doubled (still missing) and plum's 1.25 ×
		// 2 = 2.5.
		IOContainer results = process(read("R1", "<parameter key=\"table name\" value=\"items\"/>"),
				read("R2", "<parameter key=\"query mode\" value=\"query\"/><parameter key=\"query\" "
						+ "value=\"SELECT name, price * 2 AS double_price FROM items WHERE id &gt; 1;\"/>")).run();
		assertEquals(List.of("id,name,price", "1,apple,2.5", "2,pear,?", "3,plum,1.25"), rows((ExampleSet) results.getElementAt(0)));
		assertEquals(List.of("name,double_price", "pear,?", "plum,2.5"), rows((ExampleSet) results.getElementAt(1)));
	}

	@Test
	void designTimeMetaDataAndTheConnectionTestAskTheServer() throws Exception {
		// The process is not run here, so the column names must come from asking the server at
		// design time.
		HiveExampleSource table = (HiveExampleSource) process(read("R1", "<parameter key=\"table name\" value=\"items\"/>")).getOperator("R1");
		assertEquals(List.of("id", "name", "price"),
				table.getGeneratedMetaData().getAllAttributes().stream().map(AttributeMetaData::getName).toList());
		HiveConnection connection = new HiveConnection();
		// Configured straight from the same host, port and user as the conninfo entry, without the
		// repository.
		connection.configure(Map.of(HiveConfigurator.PARAMETER_HIVE_HOST, "127.0.0.1", HiveConfigurator.PARAMETER_HIVE_PORT,
				String.valueOf(port), HiveConfigurator.PARAMETER_HIVE_USERNAME, "hive"));
		connection.setName("h");
		assertEquals(ActionResult.Result.SUCCESS, connection.getTestAction().doWork().getResult());
	}

	@Test
	void designTimeMetaDataAfterARunAsksTheServerAgain() throws Exception {
		// Running the process first checks that the metadata is still fetched from the server
		// afterwards.
		Process process = process(read("R1", "<parameter key=\"table name\" value=\"items\"/>"));
		process.run();
		HiveExampleSource table = (HiveExampleSource) process.getOperator("R1");
		assertEquals(List.of("id", "name", "price"),
				table.getGeneratedMetaData().getAllAttributes().stream().map(AttributeMetaData::getName).toList());
	}
}
