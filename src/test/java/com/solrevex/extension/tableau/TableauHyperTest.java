package com.solrevex.extension.tableau;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.tableau.api.BeltUtil;
import com.solrevex.extension.tableau.api.Mapping;
import com.solrevex.extension.tableau.utils.HyperFileReader;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.Ontology;
import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.HyperProcess;
import com.vallalor.hyperapi.Inserter;
import com.vallalor.hyperapi.Name;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;
import com.vallalor.hyperapi.Telemetry;

/**
 * Hyper files. The signature check in the static blocks of the init class and of the hyper operators refuses here, so
 * the operators cannot be made; the write is run from behind the check as WriteHyperFile.write runs it (the hyper
 * API stand-in, BeltUtil), the read through HyperFileReader, which ReadHyperFile calls.
 */
class TableauHyperTest {

	@TempDir
	static Path dir;

	private static List<Launcher.Extension> extensions;

	@BeforeAll
	static void start() throws Exception {
		extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void startReportsTheRefusedCheckAndTheHyperOperatorsCannotBeMade() {
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("tableau") && e.isRefused()));
		for (String key : List.of("tableau:write_hyper_file", "tableau:read_hyper_file", "tableau:read_data_source",
				"tableau:delete_datasource", "tableau:tableau_writer")) {
			// the operator's static block runs the init class's check, which refused when the start loaded it
			Throwable error = assertThrows(LinkageError.class, () -> OperatorService.createOperator(key));
			StringBuilder chain = new StringBuilder();
			for (Throwable t = error; t != null; t = t.getCause()) {
				chain.append(t).append('\n');
			}
			assertTrue(chain.toString().contains("Could not initialize class " + PluginInitTableau.class.getName()), chain.toString());
		}
	}

	/** What WriteHyperFile.write does with the file, schema and table it worked out. */
	private static void write(ExampleSet data, Path file, String schema, String table, boolean append) throws Exception {
		Table rmTable = BeltConverter.convert(data, null).getTable();
		List<TableDefinition.Column> columns = new ArrayList<>();
		for (int i = 0; i < rmTable.width(); i++) {
			columns.add(new TableDefinition.Column(new Name(rmTable.label(i)), Mapping.getTableauSqlType(rmTable.column(i).type().id())));
		}
		TableDefinition definition = new TableDefinition(new TableName(schema, table), columns);
		Path workspace = DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer");
		try (HyperProcess process = new HyperProcess(workspace, Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", Map.of());
				Connection connection = new Connection(process.getEndpoint(), file.toString(),
						append ? CreateMode.CREATE_IF_NOT_EXISTS : CreateMode.CREATE_AND_REPLACE)) {
			connection.executeCommand("CREATE SCHEMA IF NOT EXISTS " + new SchemaName(schema));
			if (!append || !connection.getCatalog().hasTable(new TableName(new SchemaName(schema), table))) {
				connection.getCatalog().createTable(definition);
			}
			try (Inserter inserter = new Inserter(connection, definition)) {
				BeltUtil.toTableauData(rmTable, inserter);
				inserter.execute();
			}
		}
	}

	private static ExampleSet data(double offset) {
		List<Attribute> attributes = List.of(AttributeFactory.createAttribute("real", Ontology.REAL),
				AttributeFactory.createAttribute("integer", Ontology.INTEGER),
				AttributeFactory.createAttribute("when", Ontology.DATE_TIME),
				AttributeFactory.createAttribute("time", Ontology.TIME),
				AttributeFactory.createAttribute("name", Ontology.NOMINAL));
		var builder = ExampleSets.from(attributes);
		builder.addRow(new double[] {1.5 + offset, 7, 1_600_000_000_123d, 3_723_456, attributes.get(4).getMapping().mapString("a b")});
		builder.addRow(new double[] {Double.NaN, -3 - offset, Double.NaN, 0, attributes.get(4).getMapping().mapString("\"q\"")});
		builder.addRow(new double[] {-0.25, Double.NaN, 86_400_000, Double.NaN, Double.NaN});
		return builder.build();
	}

	@Test
	void anExampleSetWrittenThenAppendedReadsBackWithItsValuesAndTypes() throws Exception {
		Path file = dir.resolve("sales.hyper");
		write(data(0), file, "Extract", "sales", false);
		write(data(10), file, "Extract", "sales", true);

		ExampleSet read = HyperFileReader.readHyperFile(file, "Extract", "sales");
		assertEquals(6, read.size());
		List<Integer> types = new ArrayList<>();
		read.getAttributes().forEach(a -> types.add(a.getValueType()));
		assertEquals(List.of(Ontology.REAL, Ontology.INTEGER, Ontology.DATE_TIME, Ontology.TIME, Ontology.NOMINAL), types);
		ExampleSet expected = data(0);
		ExampleSet appended = data(10);
		for (int row = 0; row < 6; row++) {
			ExampleSet source = row < 3 ? expected : appended;
			int r = row % 3;
			int column = 0;
			for (Attribute a : read.getAttributes()) {
				Attribute original = source.getAttributes().get(a.getName());
				double want = source.getExample(r).getValue(original);
				double got = read.getExample(row).getValue(a);
				if (a.isNominal()) {
					assertEquals(Double.isNaN(want) ? null : original.getMapping().mapIndex((int) want),
							Double.isNaN(got) ? null : a.getMapping().mapIndex((int) got), a.getName() + " " + row);
				} else {
					assertEquals(want, got, 0, a.getName() + " " + row);
				}
				column++;
			}
			assertEquals(5, column);
		}
	}
}
