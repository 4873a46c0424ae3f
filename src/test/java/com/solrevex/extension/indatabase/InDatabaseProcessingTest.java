package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.snowflake.SnowflakeProvider;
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
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * Nests over tables the test makes in the loopback PostgreSQL that .ci/run starts (database, user and password
 * "solrevex_test"), each inner operator's SQL run in the database and its rows delivered.
 */
class InDatabaseProcessingTest {

	@TempDir
	static Path dir;

	private static final String SUFFIX = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	static final String ITEMS = "items_" + SUFFIX;
	static final String GROUPS = "groups_" + SUFFIX;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Path repo = Files.createDirectories(dir.resolve("repo"));
		writeConnection(repo, "pg", "solrevex_test");
		writeConnection(repo, "pg_wrong", "wrong");
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("indb_test", repo.toFile()));
		sql("CREATE TABLE " + ITEMS + " (id integer, name varchar(20), price numeric(6,2), grp varchar(5))",
				"INSERT INTO " + ITEMS + " VALUES (1, 'apple', 2.5, 'a'), (2, 'pear', NULL, 'b'), (3, 'plum', 1.25, 'a'), (4, 'fig', 4, 'b')",
				"CREATE TABLE " + GROUPS + " (grp varchar(5), label varchar(20))",
				"INSERT INTO " + GROUPS + " VALUES ('a', 'first'), ('c', 'third')");
	}

	@AfterAll
	static void dropTables() throws Exception {
		sql("DROP TABLE IF EXISTS " + ITEMS, "DROP TABLE IF EXISTS " + GROUPS, "DROP TABLE IF EXISTS stored_" + SUFFIX);
	}

	static void writeConnection(Path repo, String name, String password) throws IOException {
		Files.writeString(repo.resolve(name + ".conninfo"), String.join("\n", "type=jdbc_connectors:jdbc",
				"jdbc_driver.driver_class=org.postgresql.Driver", "jdbc_driver.urlprefix=jdbc:postgresql://",
				"jdbc_driver.dbseparator=/", "db_config.host=localhost", "db_config.port=5432", "db_config.database=solrevex_test",
				"db_config.URL=%{jdbc_driver.urlprefix}%{host}:%{port}%{jdbc_driver.dbseparator}%{database}",
				"credentials.user=solrevex_test", "credentials.password=" + password, "encrypted=credentials.password"));
	}

	static void sql(String... statements) throws Exception {
		var connection = ((com.solrevex.repository.ConnectionEntry) new RepositoryLocation("//indb_test/pg").locateEntry())
				.getConnectionInformation();
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, connection);
				Statement st = db.createStatement(false, false)) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** A retrieve of the table as operator XML. */
	static String retrieve(String name, String table) {
		return "<operator class=\"in_database_processing:retrieve\" name=\"" + name + "\">"
				+ "<parameter key=\"schema_name\" value=\"public\"/><parameter key=\"table_name\" value=\"" + table + "\"/></operator>";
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
	static List<ExampleSet> nest(String inner, int outputs) throws Exception {
		return results(nestProcess(param("connection_entry", "//indb_test/pg"), inner, outputs).run());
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
	static List<String> afterItems(String key, String parameters) throws Exception {
		return rows(nest(retrieve("Retrieve", ITEMS) + op(key, "Op", parameters)
				+ connect("Retrieve", "example set output", "Op", "example set input")
				+ connect("Op", "example set output", null, "example set 1"), 1).get(0));
	}

	@Test
	void retrieveFilterAndSort() throws Exception {
		List<ExampleSet> result = nest(retrieve("Retrieve", ITEMS)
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

	static final List<String> ITEM_ROWS = List.of("id,name,price,grp", "1,apple,2.5,a", "2,pear,?,b", "3,plum,1.25,a", "4,fig,4,b");

	@Test
	void generateAttributesAndRank() throws Exception {
		assertEquals(List.of("id,name,price,grp,double_price", "1,apple,2.5,a,5", "2,pear,?,b,?", "3,plum,1.25,a,2.5", "4,fig,4,b,8"),
				sorted(afterItems("generate_attributes", list("function_descriptions", "double_price", "[price] * 2"))));
		// RANK() per group by price, highest first (PostgreSQL sorts NULL first when descending)
		assertEquals(List.of("id,name,price,grp,rank", "1,apple,2.5,a,1", "2,pear,?,b,1", "3,plum,1.25,a,2", "4,fig,4,b,2"),
				sorted(afterItems("generate_rank", param("attribute_name", "rank") + param("partition_by", "grp")
						+ list("order_by", "price", "descending"))));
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
		assertEquals("2,pear,2.5833333333333335,b",
				sorted(afterItems("replace_missing", param("default", "average"))).get(2));
		assertEquals(List.of("id,name,price,grp", "1,aPple,2.5,a", "2,Pear,?,b", "3,Plum,1.25,a", "4,fig,4,b"),
				sorted(afterItems("replace_value", param("replace_what", "p") + param("replace_by", "P"))));
		assertEquals(List.of("id,name,price,grp", "1,apple,2.5,a", "2,pear,?,?", "3,plum,1.25,a", "4,fig,4,?"), sorted(afterItems(
				"declare_missing", param("attribute_filter_type", "single") + param("attribute", "grp") + param("missing_value", "b"))));
	}

	@Test
	void aggregateDistinctConvertAndCustomSql() throws Exception {
		assertEquals(List.of("grp,sum(price)", "a,3.75", "b,4"),
				sorted(afterItems("aggregate", param("group_by_attributes", "grp") + list("aggregation_attributes", "price", "SUM"))));
		assertEquals(sorted(ITEM_ROWS), sorted(afterItems("distinct", "")));
		ExampleSet converted = nest(retrieve("Retrieve", ITEMS) + op("convert_type", "Op", list("type_conversions", "id", "TEXT"))
				+ connect("Retrieve", "example set output", "Op", "example set input")
				+ connect("Op", "example set output", null, "example set 1"), 1).get(0);
		assertTrue(converted.getAttributes().get("id").isNominal());
		assertEquals(List.of("grp,n", "a,2", "b,2"), rows(nest(op("custom_sql", "Sql", param("query",
				"SELECT grp, count(*) AS n FROM " + ITEMS + " GROUP BY grp ORDER BY grp"))
				+ connect("Sql", "example set output", null, "example set 1"), 1).get(0)));
	}

	@Test
	void sampleAndSampling() throws Exception {
		assertEquals(List.of("id,name,price,grp", "2,pear,?,b", "3,plum,1.25,a"), rows(nest(retrieve("Retrieve", ITEMS)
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
				sorted(rows(nest(retrieve("Left", ITEMS) + retrieve("Right", GROUPS)
						+ op("join", "Join", param("join_type", "inner") + list("key_attributes", "grp", "grp"))
						+ connect("Left", "example set output", "Join", "left") + connect("Right", "example set output", "Join", "right")
						+ connect("Join", "join", null, "example set 1"), 1).get(0))));
		assertEquals(9, rows(nest(retrieve("Left", ITEMS) + retrieve("Right", ITEMS) + op("union", "Union", "")
				+ connect("Left", "example set output", "Union", "left") + connect("Right", "example set output", "Union", "right")
				+ connect("Union", "union", null, "example set 1"), 1).get(0)).size());
		List<ExampleSet> copies = nest(retrieve("Retrieve", ITEMS) + op("multiply", "Multiply", "")
				+ connect("Retrieve", "example set output", "Multiply", "input")
				+ connect("Multiply", "output 1", null, "example set 1") + connect("Multiply", "output 2", null, "example set 2"), 2);
		assertEquals(sorted(ITEM_ROWS), sorted(rows(copies.get(0))));
		assertEquals(sorted(ITEM_ROWS), sorted(rows(copies.get(1))));
		assertEquals(List.of("id", "1", "2", "3", "4"), sorted(rows(nest(retrieve("Retrieve", ITEMS)
				+ "<operator class=\"in_database_processing:subprocess\" name=\"Sub\"><process>"
				+ op("select", "Select", param("attribute_filter_type", "single") + param("attribute", "id"))
				+ connect(null, "in 1", "Select", "example set input") + connect("Select", "example set output", null, "out 1")
				+ "</process></operator>"
				+ connect("Retrieve", "example set output", "Sub", "in 1") + connect("Sub", "out 1", null, "example set 1"), 1).get(0))));
	}

	@Test
	void storeWritesATableThatReadsBack() throws Exception {
		String stored = "stored_" + SUFFIX;
		String store = retrieve("Retrieve", ITEMS) + op("filter", "Filter", list("filters", "grp", "EQUALS b"))
				+ op("store", "Store", param("schema_name", "public") + param("table_name", stored) + param("overwrite_mode", "%s"))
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
			Process process = nestProcess(param("connection_entry", "//indb_test/pg"), retrieve("Retrieve", ITEMS)
					+ connect("Retrieve", "example set output", null, "example set 1"), 1);
			Nest nest = (Nest) process.getOperator("Nest");
			nest.setBreakpoint(Operator.BREAKPOINT_BEFORE, true);
			// the Nest still delivers every row; the breakpoint shows the sample at the inner output
			assertEquals(5, rows(results(process.run()).get(0)).size());
			SampleDbTableExampleSet sample = (SampleDbTableExampleSet) nest.getSubprocess(0).getInnerSinks().getPortByIndex(0).getAnyDataOrNull();
			assertEquals(3, rows(sample).size());
			assertEquals("SELECT * FROM (SELECT \"id\", \"name\", \"price\", \"grp\" FROM \"public\".\"" + ITEMS + "\") \"t1\" LIMIT 2 OFFSET 0",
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
		UserError error = assertThrows(UserError.class, () -> results(nestProcess(param("connection_entry", "//indb_test/pg_wrong"),
				retrieve("Retrieve", ITEMS) + connect("Retrieve", "example set output", null, "example set 1"), 1).run()));
		// the handler connects when the first query runs
		assertEquals("sql_error", error.getErrorIdentifier());
		assertTrue(error.getArguments()[0].toString().contains("password authentication failed"), error.getArguments()[0].toString());
	}

	@Test
	void legacyConnectionChosenDialectAndParallelOutputs() throws Exception {
		Files.writeString(FileSystemService.getUserSolreVexDir().toPath().resolve(DatabaseConnectionService.CONNECTIONS_FILE),
				String.join("\n", "old_pg.url_prefix=jdbc:postgresql://", "old_pg.host=localhost", "old_pg.port=5432",
						"old_pg.database=solrevex_test", "old_pg.user=solrevex_test", "old_pg.password=solrevex_test",
						"old_pg.driver=org.postgresql.Driver"));
		// what the start's initPlugin does, now that the file is there
		DatabaseConnectionService.init();
		String inner = retrieve("Retrieve", ITEMS) + op("multiply", "Multiply", "")
				+ op("filter", "Filter", list("filters", "price", "GT 2"))
				+ connect("Retrieve", "example set output", "Multiply", "input")
				+ connect("Multiply", "output 1", "Filter", "example set input")
				+ connect("Filter", "example set output", null, "example set 1") + connect("Multiply", "output 2", null, "example set 2");
		List<ExampleSet> legacy = results(nestProcess(param("connection_source", "predefined (legacy)") + param("connection", "old_pg")
				+ param("autodetect_SQL_dialect", "false") + param("SQL_dialect", "postgresql")
				+ param("parallelize", "true") + param("parallelization_delay", "0"), inner, 2).run());
		assertEquals(List.of("id,name,price,grp", "1,apple,2.5,a", "4,fig,4,b"), sorted(rows(legacy.get(0))));
		assertEquals(sorted(ITEM_ROWS), sorted(rows(legacy.get(1))));
	}

	@Test
	void snowflakeListsTheTablesOfASchemaWithoutProject() throws Exception {
		var connection = ((com.solrevex.repository.ConnectionEntry) new RepositoryLocation("//indb_test/pg").locateEntry())
				.getConnectionInformation();
		CachedDatabaseHandler handler = CachedDatabaseHandler.getOrCreateJDBCConnection(connection, null, SnowflakeProvider.INSTANCE);
		assertTrue(SnowflakeProvider.INSTANCE.getTableNames(handler, "", "public").contains(ITEMS));
	}
}
