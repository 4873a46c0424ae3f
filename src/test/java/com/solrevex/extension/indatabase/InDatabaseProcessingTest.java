package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.indatabase.data.SampleDbTableExampleSet;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ParameterService;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.IOContainer;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * Nests over tables the test makes in a loopback database that .ci/run starts (database, user and password
 * "solrevex_test"), each inner operator's SQL run in the database and its rows delivered; the subclasses name the
 * database.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class InDatabaseProcessingTest {

	final String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	final String items = "items_" + suffix;
	final String groups = "groups_" + suffix;
	String repository;

	/** The stored connection's values (its type and password aside). */
	abstract List<String> connectionValues();

	/** The schema the tables are made in. */
	abstract String schema();

	/** The dialect's quoting of a name. */
	abstract String quote(String name);

	/** A text type of the dialect to convert to. */
	abstract String textType();

	/** A part of the driver's message on a wrong password. */
	abstract String wrongPasswordMessage();

	/** The dialect's id. */
	abstract String dialect();

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Path repo = Files.createDirectories(dir.resolve("repo"));
		writeConnection(repo, "db", "solrevex_test");
		writeConnection(repo, "db_wrong", "wrong");
		repository = "indb_" + getClass().getSimpleName();
		RepositoryManager.getInstance(null).addRepository(new LocalRepository(repository, repo.toFile()));
		sql("CREATE TABLE " + items + " (id integer, name varchar(20), price numeric(6,2), grp varchar(5))",
				"INSERT INTO " + items + " VALUES (1, 'apple', 2.5, 'a'), (2, 'pear', NULL, 'b'), (3, 'plum', 1.25, 'a'), (4, 'fig', 4, 'b')",
				"CREATE TABLE " + groups + " (grp varchar(5), label varchar(20))",
				"INSERT INTO " + groups + " VALUES ('a', 'first'), ('c', 'third')");
	}

	@AfterAll
	void dropTables() throws Exception {
		sql("DROP TABLE IF EXISTS " + items, "DROP TABLE IF EXISTS " + groups, "DROP TABLE IF EXISTS stored_" + suffix);
	}

	void writeConnection(Path repo, String name, String password) throws IOException {
		List<String> lines = new ArrayList<>(connectionValues());
		lines.addAll(List.of("type=jdbc_connectors:jdbc", "jdbc_driver.dbseparator=/", "db_config.host=localhost",
				"db_config.URL=%{jdbc_driver.urlprefix}%{host}:%{port}%{jdbc_driver.dbseparator}%{database}",
				"credentials.user=solrevex_test", "credentials.password=" + password, "encrypted=credentials.password"));
		Files.writeString(repo.resolve(name + ".conninfo"), String.join("\n", lines));
	}

	ConnectionInformation connection() throws Exception {
		return ((ConnectionEntry) new RepositoryLocation("//" + repository + "/db").locateEntry()).getConnectionInformation();
	}

	void sql(String... statements) throws Exception {
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, connection());
				Statement st = db.createStatement(false, false)) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** A retrieve of the table as operator XML. */
	String retrieve(String name, String table) {
		return "<operator class=\"in_database_processing:retrieve\" name=\"" + name + "\">"
				+ "<parameter key=\"schema_name\" value=\"" + schema() + "\"/><parameter key=\"table_name\" value=\"" + table + "\"/></operator>";
	}

	/** An inner operator reading the output of the one before. */
	static String op(String key, String name, String parameters) {
		return "<operator class=\"in_database_processing:" + key + "\" name=\"" + name + "\">" + parameters + "</operator>";
	}

	static String param(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	static String list(String key, String... keyValues) {
		StringBuilder b = new StringBuilder("<list key=\"" + key + "\">");
		for (int i = 0; i < keyValues.length; i += 2) {
			b.append(param(keyValues[i], keyValues[i + 1]));
		}
		return b.append("</list>").toString();
	}

	static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		return "<connect" + (fromOp == null ? "" : " from_op=\"" + fromOp + "\"") + " from_port=\"" + fromPort + "\""
				+ (toOp == null ? "" : " to_op=\"" + toOp + "\"") + " to_port=\"" + toPort + "\"/>";
	}

	/** The process: a Nest on the connection entry holding the inner XML, its outputs 1..n the process results. */
	static Process nestProcess(String nestParameters, String inner, int outputs) throws Exception {
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"in_database_processing:nest\" name=\"Nest\">" + nestParameters + "<process>" + inner
				+ "</process></operator>");
		for (int i = 1; i <= outputs; i++) {
			xml.append(connect("Nest", "example set " + i, null, "result " + i));
		}
		return new Process(xml.append("</process></operator></process>").toString());
	}

	/** Runs a Nest on the connection entry and gives its results. */
	List<ExampleSet> nest(String inner, int outputs) throws Exception {
		return results(nestProcess(param("connection_entry", "//" + repository + "/db"), inner, outputs).run());
	}

	static List<ExampleSet> results(IOContainer container) {
		List<ExampleSet> sets = new ArrayList<>();
		for (int i = 0; i < container.size(); i++) {
			sets.add((ExampleSet) container.getElementAt(i));
		}
		return sets;
	}

	/** The header and the rows, values comma-separated. */
	static List<String> rows(ExampleSet set) {
		List<Attribute> attributes = new ArrayList<>();
		set.getAttributes().allAttributes().forEachRemaining(attributes::add);
		List<String> rows = new ArrayList<>();
		rows.add(String.join(",", attributes.stream().map(Attribute::getName).toList()));
		for (Example example : set) {
			rows.add(String.join(",", attributes.stream().map(a -> Double.isNaN(example.getValue(a)) ? "?" : example.getValueAsString(a)).toList()));
		}
		return rows;
	}

	/** One inner operator after a retrieve of the items, its output the Nest's. */
	List<String> afterItems(String key, String parameters) throws Exception {
		return rows(nest(retrieve("Retrieve", items) + op(key, "Op", parameters)
				+ connect("Retrieve", "example set output", "Op", "example set input")
				+ connect("Op", "example set output", null, "example set 1"), 1).get(0));
	}

	@Test
	void retrieveFilterAndSort() throws Exception {
		List<ExampleSet> result = nest(retrieve("Retrieve", items)
				+ op("filter", "Filter", list("filters", "grp", "EQUALS a"))
				+ op("sort", "Sort", list("sort_by", "price", "descending"))
				+ connect("Retrieve", "example set output", "Filter", "example set input")
				+ connect("Filter", "example set output", "Sort", "example set input")
				+ connect("Sort", "example set output", null, "example set 1"), 1);
		assertEquals(List.of("id,name,price,grp", "1,apple,2.5,a", "3,plum,1.25,a"), rows(result.get(0)));
	}

	/** The header, then the rows in sorted order (for results whose SQL sets no order). */
	static List<String> sorted(List<String> rows) {
		List<String> result = new ArrayList<>(rows.subList(0, 1));
		rows.subList(1, rows.size()).stream().sorted().forEach(result::add);
		return result;
	}

	final List<String> itemRows = List.of("id,name,price,grp", "1,apple,2.5,a", "2,pear,?,b", "3,plum,1.25,a", "4,fig,4,b");

	@Test
	void generateAttributesAndRank() throws Exception {
		assertEquals(List.of("id,name,price,grp,double_price", "1,apple,2.5,a,5", "2,pear,?,b,?", "3,plum,1.25,a,2.5", "4,fig,4,b,8"),
				sorted(afterItems("generate_attributes", list("function_descriptions", "double_price", "[price] * 2"))));
		// RANK() per group by id, highest first
		assertEquals(List.of("id,name,price,grp,rank", "1,apple,2.5,a,2", "2,pear,?,b,2", "3,plum,1.25,a,1", "4,fig,4,b,1"),
				sorted(afterItems("generate_rank", param("attribute_name", "rank") + param("partition_by", "grp")
						+ list("order_by", "id", "descending"))));
	}

	@Test
	void renameSelectAndOrderColumns() throws Exception {
		assertEquals("id,nAme,price,grp", afterItems("rename_by_replacing", param("replace_what", "a") + param("replace_by", "A")).get(0));
		assertEquals("id,title,price,grp", afterItems("rename", list("rename", "name", "title")).get(0));
		assertEquals(List.of("price,name,id,grp", "1.25,plum,3,a", "2.5,apple,1,a", "4,fig,4,b", "?,pear,2,b"),
				sorted(afterItems("attribute_ordering", param("attribute_ordering", "price|name"))));
		assertEquals(List.of("id,name", "1,apple", "2,pear", "3,plum", "4,fig"),
				sorted(afterItems("select", param("attribute_filter_type", "subset") + param("attributes", "id|name"))));
	}

	@Test
	void replaceAndDeclareMissingValues() throws Exception {
		// the average of 2.5, 1.25 and 4
		assertEquals(2.5833, Double.parseDouble(sorted(afterItems("replace_missing", param("default", "average"))).get(2).split(",")[2]),
				1e-4);
		// every match replaced
		assertEquals(List.of("id,name,price,grp", "1,aPPle,2.5,a", "2,Pear,?,b", "3,Plum,1.25,a", "4,fig,4,b"),
				sorted(afterItems("replace_value", param("replace_what", "p") + param("replace_by", "P"))));
		assertEquals(List.of("id,name,price,grp", "1,apple,2.5,a", "2,pear,?,?", "3,plum,1.25,a", "4,fig,4,?"), sorted(afterItems(
				"declare_missing", param("attribute_filter_type", "single") + param("attribute", "grp") + param("missing_value", "b"))));
	}

	@Test
	void aggregateDistinctConvertAndCustomSql() throws Exception {
		assertEquals(List.of("grp,sum(price)", "a,3.75", "b,4"),
				sorted(afterItems("aggregate", param("group_by_attributes", "grp") + list("aggregation_attributes", "price", "SUM"))));
		assertEquals(sorted(itemRows), sorted(afterItems("distinct", "")));
		ExampleSet converted = nest(retrieve("Retrieve", items) + op("convert_type", "Op", list("type_conversions", "id", textType()))
				+ connect("Retrieve", "example set output", "Op", "example set input")
				+ connect("Op", "example set output", null, "example set 1"), 1).get(0);
		assertTrue(converted.getAttributes().get("id").isNominal());
		assertEquals(List.of("grp,n", "a,2", "b,2"), rows(nest(op("custom_sql", "Sql", param("query",
				"SELECT grp, count(*) AS n FROM " + items + " GROUP BY grp ORDER BY grp"))
				+ connect("Sql", "example set output", null, "example set 1"), 1).get(0)));
	}

	@Test
	void sampleAndSampling() throws Exception {
		assertEquals(List.of("id,name,price,grp", "2,pear,?,b", "3,plum,1.25,a"), rows(nest(retrieve("Retrieve", items)
				+ op("sort", "Sort", list("sort_by", "id", "ascending"))
				+ op("sample", "Sample", param("first_example", "2") + param("last_example", "3"))
				+ connect("Retrieve", "example set output", "Sort", "example set input")
				+ connect("Sort", "example set output", "Sample", "example set input")
				+ connect("Sample", "example set output", null, "example set 1"), 1).get(0)));
		assertEquals(3, afterItems("sampling", param("sample_size", "2")).size());
		assertEquals(5, afterItems("sampling", param("sample", "probability") + param("sample_probability", "1")).size());
		assertEquals(1, afterItems("sampling", param("sample", "probability") + param("sample_probability", "0")).size());
	}

	@Test
	void joinUnionMultiplyAndSubprocess() throws Exception {
		assertEquals(List.of("id,name,price,grp,label", "1,apple,2.5,a,first", "3,plum,1.25,a,first"),
				sorted(rows(nest(retrieve("Left", items) + retrieve("Right", groups)
						+ op("join", "Join", param("join_type", "inner") + list("key_attributes", "grp", "grp"))
						+ connect("Left", "example set output", "Join", "left") + connect("Right", "example set output", "Join", "right")
						+ connect("Join", "join", null, "example set 1"), 1).get(0))));
		assertEquals(9, rows(nest(retrieve("Left", items) + retrieve("Right", items) + op("union", "Union", "")
				+ connect("Left", "example set output", "Union", "left") + connect("Right", "example set output", "Union", "right")
				+ connect("Union", "union", null, "example set 1"), 1).get(0)).size());
		List<ExampleSet> copies = nest(retrieve("Retrieve", items) + op("multiply", "Multiply", "")
				+ connect("Retrieve", "example set output", "Multiply", "input")
				+ connect("Multiply", "output 1", null, "example set 1") + connect("Multiply", "output 2", null, "example set 2"), 2);
		assertEquals(sorted(itemRows), sorted(rows(copies.get(0))));
		assertEquals(sorted(itemRows), sorted(rows(copies.get(1))));
		assertEquals(List.of("id", "1", "2", "3", "4"), sorted(rows(nest(retrieve("Retrieve", items)
				+ "<operator class=\"in_database_processing:subprocess\" name=\"Sub\"><process>"
				+ op("select", "Select", param("attribute_filter_type", "single") + param("attribute", "id"))
				+ connect(null, "in 1", "Select", "example set input") + connect("Select", "example set output", null, "out 1")
				+ "</process></operator>"
				+ connect("Retrieve", "example set output", "Sub", "in 1") + connect("Sub", "out 1", null, "example set 1"), 1).get(0))));
	}

	@Test
	void anOuterJoinOnKeysOfDifferentNamesMergesTheKeys() throws Exception {
		// the right key renamed: where only the right side has a row, the merged key takes the right key's value
		assertEquals(List.of("id,name,price,grp,code,label", "1,apple,2.5,a,a,first", "2,pear,?,b,?,?", "3,plum,1.25,a,a,first",
				"4,fig,4,b,?,?", "?,?,?,c,c,third"), sorted(rows(nest(retrieve("Left", items) + retrieve("Right", groups)
						+ op("rename", "Rename", list("rename", "grp", "code"))
						+ op("join", "Join", param("join_type", "outer") + list("key_attributes", "grp", "code"))
						+ connect("Left", "example set output", "Join", "left")
						+ connect("Right", "example set output", "Rename", "example set input")
						+ connect("Rename", "example set output", "Join", "right")
						+ connect("Join", "join", null, "example set 1"), 1).get(0))));
	}

	@Test
	void storeWritesATableThatReadsBack() throws Exception {
		String stored = "stored_" + suffix;
		String store = retrieve("Retrieve", items) + op("filter", "Filter", list("filters", "grp", "EQUALS b"))
				+ op("store", "Store", param("schema_name", schema()) + param("table_name", stored) + param("overwrite_mode", "%s"))
				+ connect("Retrieve", "example set output", "Filter", "example set input")
				+ connect("Filter", "example set output", "Store", "example set input")
				+ connect("Store", "example set output", null, "example set 1");
		assertEquals(List.of("id,name,price,grp", "2,pear,?,b", "4,fig,4,b"), sorted(rows(nest(String.format(store, "overwrite"), 1).get(0))));
		String readBack = retrieve("Retrieve", stored) + connect("Retrieve", "example set output", null, "example set 1");
		assertEquals(List.of("id,name,price,grp", "2,pear,?,b", "4,fig,4,b"), sorted(rows(nest(readBack, 1).get(0))));
		nest(String.format(store, "append"), 1);
		assertEquals(5, rows(nest(readBack, 1).get(0)).size());
		UserError exists = assertThrows(UserError.class, () -> nest(String.format(store, "none"), 1));
		assertEquals("sql_error", exists.getErrorIdentifier());
		assertTrue(exists.getArguments()[0].toString().contains("already exists"), exists.getArguments()[0].toString());
	}

	@Test
	void aBreakpointAtTheNestGivesASampleThatItsRenderersShow() throws Exception {
		ParameterService.setParameterValue(PluginInitInDatabaseProcessing.PROPERTY_BREAKPOINT_SAMPLE_SIZE, "2");
		try {
			Process process = nestProcess(param("connection_entry", "//" + repository + "/db"), retrieve("Retrieve", items)
					+ connect("Retrieve", "example set output", null, "example set 1"), 1);
			Nest nest = (Nest) process.getOperator("Nest");
			nest.setBreakpoint(Operator.BREAKPOINT_BEFORE, true);
			// the Nest still delivers every row; the breakpoint shows the sample at the inner output
			assertEquals(5, rows(results(process.run()).get(0)).size());
			SampleDbTableExampleSet sample = (SampleDbTableExampleSet) nest.getSubprocess(0).getInnerSinks().getPortByIndex(0).getAnyDataOrNull();
			assertEquals(3, rows(sample).size());
			assertEquals("SELECT * FROM (SELECT " + quote("id") + ", " + quote("name") + ", " + quote("price") + ", " + quote("grp")
					+ " FROM " + quote(schema()) + "." + quote(items) + ") " + quote("t1") + " LIMIT 2 OFFSET 0",
					sample.getAnnotations().getAnnotation(Annotations.KEY_SOURCE));
			List<Renderer> renderers = RendererService.getRenderers(SampleDbTableExampleSet.class);
			assertEquals(List.of("DB Sample Data", "DB Sample Meta Data"), renderers.stream().map(Renderer::getName).toList().subList(0, 2));
			for (Renderer renderer : renderers.subList(0, 2)) {
				JPanel panel = (JPanel) renderer.getVisualizationComponent(sample, new IOContainer());
				JEditorPane banner = (JEditorPane) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
				assertTrue(banner.getText().contains("sample of <b>2 records</b>") || banner.getText().contains("<b>sample of 2 records</b>"),
						banner.getText());
			}
		} finally {
			ParameterService.setParameterValue(PluginInitInDatabaseProcessing.PROPERTY_BREAKPOINT_SAMPLE_SIZE, null);
		}
	}

	@Test
	void aWrongPasswordFailsTheFirstQuery() throws Exception {
		UserError error = assertThrows(UserError.class, () -> results(nestProcess(param("connection_entry", "//" + repository + "/db_wrong"),
				retrieve("Retrieve", items) + connect("Retrieve", "example set output", null, "example set 1"), 1).run()));
		// the handler connects when the first query runs
		assertEquals("sql_error", error.getErrorIdentifier());
		assertTrue(error.getArguments()[0].toString().contains(wrongPasswordMessage()), error.getArguments()[0].toString());
	}

	@Test
	void legacyConnectionChosenDialectAndParallelOutputs() throws Exception {
		ConnectionConfiguration stored = connection().getConfiguration();
		String name = "old_" + getClass().getSimpleName();
		Files.writeString(FileSystemService.getUserSolreVexDir().toPath().resolve(DatabaseConnectionService.CONNECTIONS_FILE),
				String.join("\n", name + ".url_prefix=" + stored.getValue("jdbc_driver.urlprefix"), name + ".host=localhost",
						name + ".port=" + stored.getValue("db_config.port"), name + ".database=" + stored.getValue("db_config.database"),
						name + ".user=solrevex_test", name + ".password=solrevex_test",
						name + ".driver=" + stored.getValue("jdbc_driver.driver_class")));
		// what the start's initPlugin does, now that the file is there
		DatabaseConnectionService.init();
		String inner = retrieve("Retrieve", items) + op("multiply", "Multiply", "")
				+ op("filter", "Filter", list("filters", "price", "GT 2"))
				+ connect("Retrieve", "example set output", "Multiply", "input")
				+ connect("Multiply", "output 1", "Filter", "example set input")
				+ connect("Filter", "example set output", null, "example set 1") + connect("Multiply", "output 2", null, "example set 2");
		List<ExampleSet> legacy = results(nestProcess(param("connection_source", "predefined (legacy)") + param("connection", name)
				+ param("autodetect_SQL_dialect", "false") + param("SQL_dialect", dialect())
				+ param("parallelize", "true") + param("parallelization_delay", "0"), inner, 2).run());
		assertEquals(List.of("id,name,price,grp", "1,apple,2.5,a", "4,fig,4,b"), sorted(rows(legacy.get(0))));
		assertEquals(sorted(itemRows), sorted(rows(legacy.get(1))));
	}

	@Test
	void aLegacyStoreWithOverwriteOnDoesNotWarnOfTheExistingTable() throws Exception {
		// compatibility 10.3.0 keeps the boolean "overwrite" of before the overwrite modes
		Process process = nestProcess(param("connection_entry", "//" + repository + "/db"), retrieve("Retrieve", items)
				+ "<operator class=\"in_database_processing:store\" name=\"Store\" compatibility=\"10.3.0\">"
				+ param("schema_name", schema()) + param("table_name", items) + param("overwrite", "false") + "</operator>"
				+ connect("Retrieve", "example set output", "Store", "example set input")
				+ connect("Store", "example set output", null, "example set 1"), 1);
		((Nest) process.getOperator("Nest")).getCurrentDbHandler();
		Operator store = process.getOperator("Store");
		store.transformMetaData();
		assertEquals(1, store.getErrorList().stream().filter(e -> e.getMessage().contains("table_already_exists")).count(), store.getErrorList().toString());
		store.setParameter("overwrite", "true");
		store.transformMetaData();
		assertEquals(0, store.getErrorList().stream().filter(e -> e.getMessage().contains("table_already_exists")).count(), store.getErrorList().toString());
	}

	@Test
	void aNestRunLeavesNoWorkerThreadRunning() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertEquals(sorted(itemRows), sorted(afterItems("distinct", "")));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// the workers of the pool that delivers the Nest's outputs
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(5000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}
}
