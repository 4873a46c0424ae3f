/*
 * Checks the blending extension's table operators by creating each one from its "blending:" key,
 * wiring it into a fresh process whose inputs and results are the operator's first ports, and
 * inspecting the belt tables it delivers. The launcher is started once before all tests. Most
 * tests build small tables in memory with data() or sales(). Some check only the metadata
 * transformation without running. One answers a Swing input dialog from the test thread while a
 * second thread waits on it. Two run whole processes, from an XML file or through a full start, by
 * way of the launcher.
 */
package com.solrevex.extension.blending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.blending.attributes.SetRole;
import com.solrevex.extension.blending.attributes.SetRoleQuickFix;
import com.solrevex.extension.blending.operator.pivot.PivotPreprocessingModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.operator.ports.quickfix.QuickFixSupplier;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.tools.Ontology;

/** The blending table operators, created from the extension list and run in processes. */
class BlendingTest {

	/**
	 * An instance field, so each test gets its own fresh folder.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Starting the launcher loads the extensions, so the operator keys below resolve.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** a: 3, 1, 2, 1; name: x, y, z, y; price: 1.5, 2.5, 3.5, 4.5 */
	private static IOTable data() {
		// Column a is 53-bit integer; price is 1.5 + row index, which gives 1.5, 2.5, 3.5, 4.5.
		String[] names = { "x", "y", "z", "y" };
		double[] a = { 3, 1, 2, 1 };
		return new IOTable(Builders.newTableBuilder(4).addInt53Bit("a", i -> a[i]).addNominal("name", i -> names[i])
				.addReal("price", i -> 1.5 + i).build(new SequentialContext()));
	}

	private static Operator operator(String key, Map<String, String> parameters) throws Exception {
		// Every key gets the "blending:" prefix; parameter values are set as plain strings.
		Operator operator = OperatorService.createOperator("blending:" + key);
		parameters.forEach(operator::setParameter);
		return operator;
	}

	/** Runs the operator with the inputs on its first input ports; returns what its output ports delivered. */
	private static List<IOObject> run(Operator operator, int outputs, IOObject... inputs) throws Exception {
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			// Process inputs and results are numbered from 1 and operator ports from 0, so process
			// input i+1 feeds operator port i.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		for (int i = 0; i < outputs; i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		// The IOContainer feeds the process inputs in order; the returned list follows the result
		// port order.
		return process.run(new IOContainer(inputs)).asList();
	}

	private static Table runTable(String key, Map<String, String> parameters, IOObject... inputs) throws Exception {
		// Keeps only the first output and expects a table there.
		return ((IOTable) run(operator(key, parameters), 1, inputs).get(0)).getTable();
	}

	private static String list(String... keyValues) {
		List<String[]> pairs = new ArrayList<>();
		// Takes the arguments in pairs, so the count must be even.
		for (int i = 0; i < keyValues.length; i += 2) {
			pairs.add(new String[] { keyValues[i], keyValues[i + 1] });
		}
		// The pairs become the string form that list parameters take.
		return com.solrevex.parameter.ParameterTypeList.transformList2String(pairs);
	}

	private static List<Object> values(Table table, String label) {
		Column column = table.column(label);
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < column.size(); i++) {
			// Numeric columns are read as doubles, so integer values compare as 3.0 and the like;
			// other columns are read as objects.
			values.add(column.type().category() == Column.Category.NUMERIC ? (Object) column.getNumeric(i) : column.getObject(i));
		}
		return values;
	}

	// --- one test per job ---

	@Test
	void setRoleGivesAndTakesRoles() throws Exception {
		// price is given the weight role first, so that mapping it to "regular" can be seen to
		// remove the role.
		IOTable input = new IOTable(Builders.newTableBuilder(data().getTable()).addMetaData("price", ColumnRole.WEIGHT)
				.build(new SequentialContext()));
		Table result = runTable("set_role", Map.of("set_roles", list("name", "label", "price", "regular")), input);
		assertEquals(ColumnRole.LABEL, result.getFirstMetaData("name", ColumnRole.class));
		// "regular" leaves no role, so the lookup returns null.
		assertNull(result.getFirstMetaData("price", ColumnRole.class));
	}

	@Test
	void setRoleReportsABadRoleInMetaDataAndAtRunTime() throws Exception {
		Operator setRole = operator("set_role", Map.of("set_roles", list("name", "boss")));
		// Only metadata is fed here, with no run; the role "boss" should show up as a warning
		// carrying the key set_role.invalid_role.
		setRole.getInputPorts().getPortByIndex(0).receiveMD(new TableMetaData(data(), false));
		setRole.transformMetaData();
		assertTrue(setRole.getErrorList().stream().anyMatch(e -> e.getSeverity() == ProcessSetupError.Severity.WARNING
				&& e.getMessage().contains("set_role.invalid_role")), setRole.getErrorList().toString());
		// The same bad role fails at run time with the same key; an unknown column name fails as
		// well.
		UserError error = assertThrows(UserError.class, () -> run(setRole, 1, data()));
		assertTrue(error.getMessage().contains("set_role.invalid_role"), error.getMessage());
		assertThrows(UserError.class, () -> runTable("set_role", Map.of("set_roles", list("nothing", "label")), data()));
	}

	@Test
	void setRoleQuickFixInsertsSetRoleForTheChosenAttribute() throws Exception {
		// what the refused init registers
		QuickFixSupplier.registerQuickFixSupplier(SetRoleQuickFix::new);
		// sort only serves as a consumer whose input port can hold the error and its quick fixes.
		Operator consumer = operator("sort", Map.of());
		InputPort port = consumer.getInputPorts().getPortByIndex(0);
		ExampleSetMetaData metaData = new ExampleSetMetaData(List.of(new AttributeMetaData("a", Ontology.INTEGER),
				new AttributeMetaData("name", Ontology.NOMINAL)));
		// The precondition asks for a label attribute, which the metadata lacks, so the port gets
		// an error; the test takes its first quick fix as a SetRoleQuickFix.
		new ExampleSetPrecondition(port, Ontology.ATTRIBUTE_VALUE, "label").check(metaData);
		port.receiveMD(metaData);
		QuickFix fix = port.getErrors().get(0).getQuickFixes().get(0);
		// createOperator shows an input dialog and waits for the answer, so it runs on another
		// thread while answerDialog fills in the dialog here; checked exceptions are wrapped to
		// fit the supplier.
		CompletableFuture<Operator> created = CompletableFuture.supplyAsync(() -> {
			try {
				return ((SetRoleQuickFix) fix).createOperator();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answerDialog("name");
		// Waits up to 20 seconds for the operator to be created after the dialog was answered.
		Operator setRole = created.get(20, TimeUnit.SECONDS);
		assertInstanceOf(SetRole.class, setRole);
		// The chosen attribute is paired with the label role in the first entry of the list
		// parameter.
		assertEquals(List.of("name", "label"), List.of(setRole.getParameterList("set_roles").get(0)));
	}

	/** Picks the value in the input dialog that appears. */
	private static void answerDialog(String value) throws Exception {
		// Polls 200 times with 50 ms pauses, so about ten seconds, for a dialog that is showing.
		for (int i = 0; i < 200; i++) {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Takes the dialog's first content component to be its option pane.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// The values are set on the event dispatch thread; setting OK_OPTION is what
					// the showing dialog waits for.
					SwingUtilities.invokeAndWait(() -> {
						pane.setInputValue(value);
						pane.setValue(JOptionPane.OK_OPTION);
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog appeared");
	}

	@Test
	void generateColumnsComputesExpressionsInOrder() throws Exception {
		// Expressions run in order and may use earlier results: for row 0, a=3 gives double 6,
		// total 6+1.5=7.5, size "big" because 3>1, and tag "x-3"; keep_all_columns false leaves
		// only the generated columns.
		Table result = runTable("generate_columns", Map.of("function_descriptions", list("double", "a * 2", "total",
				"double + price", "size", "if(a > 1, \"big\", \"small\")", "tag", "concat(name, \"-\", str(a))", "ratio",
				"a / 2"), "keep_all_columns", "false"), data());
		assertEquals(List.of("double", "total", "size", "tag", "ratio"), result.labels());
		assertEquals(List.of(6.0, 2.0, 4.0, 2.0), values(result, "double"));
		// a * 2 of an integer column stays integer, while a / 2 gives a real column.
		assertEquals(Column.TypeId.INTEGER_53_BIT, result.column("double").type().id());
		assertEquals(List.of(7.5, 4.5, 7.5, 6.5), values(result, "total"));
		assertEquals(List.of("big", "small", "big", "small"), values(result, "size"));
		assertEquals(List.of("x-3", "y-1", "z-2", "y-1"), values(result, "tag"));
		assertEquals(Column.TypeId.REAL, result.column("ratio").type().id());
	}

	@Test
	void generateColumnsRejectsUnknownNamesAndWrongTypes() throws Exception {
		// An unknown name and a nominal column times a number both fail at run time.
		assertThrows(UserError.class, () -> runTable("generate_columns",
				Map.of("function_descriptions", list("b", "nothing + 1")), data()));
		assertThrows(UserError.class, () -> runTable("generate_columns",
				Map.of("function_descriptions", list("b", "name * 2")), data()));
		// From metadata alone, b = a + 1 is typed as integer and c = b * price as real, because
		// price is real.
		Operator generate = operator("generate_columns", Map.of("function_descriptions", list("b", "a + 1", "c", "b * price")));
		generate.getInputPorts().getPortByIndex(0).receiveMD(new TableMetaData(data(), false));
		generate.transformMetaData();
		TableMetaData md = (TableMetaData) generate.getOutputPorts().getPortByName("table output").getMetaData();
		assertEquals(Column.TypeId.INTEGER_53_BIT, md.column("b").getType().get().id());
		assertEquals(Column.TypeId.REAL, md.column("c").getType().get().id());
	}

	@Test
	void generateIdNumbersRowsWithOffsetAndIdRole() throws Exception {
		// An offset of 10 numbers the four rows 11 to 14, so numbering starts at offset + 1.
		Table ids = runTable("generate_id", Map.of("offset", "10"), data());
		assertEquals(List.of(11.0, 12.0, 13.0, 14.0), values(ids, "id"));
		assertEquals(ColumnRole.ID, ids.getFirstMetaData("id", ColumnRole.class));
		// Nominal ids are "id_" followed by the same numbers from 1.
		assertEquals(List.of("id_1", "id_2", "id_3", "id_4"),
				values(runTable("generate_id", Map.of("create_nominal_ids", "true"), data()), "id"));
	}

	@Test
	void renameSwapsAndChainsNames() throws Exception {
		// a and name are exchanged in one run, so the old name values now sit under "a".
		Table swapped = runTable("rename", Map.of("rename attributes", list("a", "name", "name", "a")), data());
		assertEquals(List.of("name", "a", "price"), swapped.labels());
		assertEquals(List.of("x", "y", "z", "y"), values(swapped, "a"));
		// a→b then b→c chain into a single rename to c.
		Table chained = runTable("rename", Map.of("rename attributes", list("a", "b", "b", "c")), data());
		assertEquals(List.of("c", "name", "price"), chained.labels());
		// Renaming a to "name" alone would clash with the existing column, so it fails.
		assertThrows(UserError.class, () -> runTable("rename", Map.of("rename attributes", list("a", "name")), data()));
	}

	@Test
	void renameTakesNamesFromADictionary() throws Exception {
		// A second input table maps the names in "from" to those in "to": a becomes amount and
		// price becomes cost.
		IOTable dictionary = new IOTable(Builders.newTableBuilder(2).addNominal("from", i -> i == 0 ? "a" : "price")
				.addNominal("to", i -> i == 0 ? "amount" : "cost").build(new SequentialContext()));
		Operator rename = operator("rename", Map.of("from_attribute", "from", "to_attribute", "to"));
		Table result = ((IOTable) run(rename, 1, data(), dictionary).get(0)).getTable();
		assertEquals(List.of("amount", "name", "cost"), result.labels());
	}

	@Test
	void renameReportsAMissingNameOfTheDictionary() throws Exception {
		// The null in "to" is a missing value, and the message names the column.
		IOTable dictionary = new IOTable(Builders.newTableBuilder(2).addNominal("from", i -> i == 0 ? "a" : "price")
				.addNominal("to", i -> i == 0 ? "amount" : null).build(new SequentialContext()));
		Operator rename = operator("rename", Map.of("from_attribute", "from", "to_attribute", "to"));
		UserError error = assertThrows(UserError.class, () -> run(rename, 1, data(), dictionary));
		assertEquals("The column to has missing values, which Rename cannot handle.", error.getMessage());
	}

	@Test
	void renameByRowUsesTheRowAsNamesAndDropsIt() throws Exception {
		// row_number is 1-based: row 2 holds 1, y, 2.5, which become the labels; that row is
		// dropped, leaving a = 3, 2, 1, and row 5 is past the four rows, so it fails.
		Table result = runTable("rename_by_row", Map.of("row_number", "2"), data());
		assertEquals(List.of("1", "y", "2.5"), result.labels());
		assertEquals(List.of(3.0, 2.0, 1.0), values(result, "1"));
		assertThrows(UserError.class, () -> runTable("rename_by_row", Map.of("row_number", "5"), data()));
	}

	@Test
	void renameByRowNamesADuplicateNameInWords() throws Exception {
		// Row 1 holds x in both columns, so both would get the same name.
		IOTable twice = new IOTable(Builders.newTableBuilder(2).addNominal("first", i -> "x")
				.addNominal("second", i -> i == 0 ? "x" : "z").build(new SequentialContext()));
		UserError error = assertThrows(UserError.class, () -> runTable("rename_by_row", Map.of("row_number", "1"), twice));
		assertEquals("The attribute name x would be used twice.", error.getMessage());
	}

	@Test
	void setPositiveValueMakesABooleanColumn() throws Exception {
		// ok holds yes, no, yes; "no" is made the positive value of the column's boolean
		// dictionary.
		IOTable input = new IOTable(Builders.newTableBuilder(3).addNominal("ok", i -> i == 1 ? "no" : "yes")
				.build(new SequentialContext()));
		Table result = runTable("set_positive_value", Map.of("positive_values", list("ok", "no")), input);
		assertTrue(result.column("ok").getDictionary().isBoolean());
		assertEquals("no", result.column("ok").getDictionary().get(result.column("ok").getDictionary().getPositiveIndex()));
		// name holds three distinct values, and setting a positive value on it fails.
		assertThrows(UserError.class, () -> runTable("set_positive_value", Map.of("positive_values", list("name", "x")), data()));
	}

	@Test
	void textToNominalConvertsTextColumns() throws Exception {
		// A text column with v0 and v1 becomes nominal and keeps its values.
		IOTable input = new IOTable(Builders.newTableBuilder(2).addText("t", i -> "v" + i).build(new SequentialContext()));
		Table result = runTable("text_to_nominal", Map.of(), input);
		assertEquals(Column.TypeId.NOMINAL, result.column("t").type().id());
		assertEquals(List.of("v0", "v1"), values(result, "t"));
	}

	@Test
	void trimRemovesWhitespaceOrGivenCharacters() throws Exception {
		TableBuilder builder = Builders.newTableBuilder(2).addNominal("n", i -> i == 0 ? "  a " : "--b*")
				.addText("t", i -> "\tc ");
		IOTable input = new IOTable(builder.build(new SequentialContext()));
		// The default method trims whitespace only: "  a " becomes "a" and "\tc " becomes "c",
		// while "--b*" is left as it is.
		Table trimmed = runTable("trim_attribute_values", Map.of(), input);
		assertEquals(List.of("a", "--b*"), values(trimmed, "n"));
		assertEquals(List.of("c", "c"), values(trimmed, "t"));
		// strip removes the given characters from both ends, so "--b*" becomes "b" while "  a "
		// keeps its spaces.
		Table stripped = runTable("trim_attribute_values", Map.of("trim_method", "strip",
				"strip_chars", ParameterTypeEnumeration.transformEnumeration2String(List.of("-", "*"))), input);
		assertEquals(List.of("  a ", "b"), values(stripped, "n"));
	}

	@Test
	void splitDataMakesPartitionsOfTheRatios() throws Exception {
		IOTable input = new IOTable(Builders.newTableBuilder(8).addInt53Bit("i", i -> i).build(new SequentialContext()));
		// Ratios 2:1:1 of 8 rows give 4, 2 and 2 rows, and linear sampling keeps the row order.
		Operator split = operator("split_data", Map.of("partitions",
				ParameterTypeEnumeration.transformEnumeration2String(List.of("2", "1", "1")), "sampling_type", "linear sampling"));
		split.getOutputPorts().getPortByName("partition 3");
		List<IOObject> parts = run(split, 3, input);
		assertEquals(List.of(0.0, 1.0, 2.0, 3.0), values(((IOTable) parts.get(0)).getTable(), "i"));
		assertEquals(List.of(4.0, 5.0), values(((IOTable) parts.get(1)).getTable(), "i"));
		assertEquals(List.of(6.0, 7.0), values(((IOTable) parts.get(2)).getTable(), "i"));
		// A single ratio of 0 sums to zero, and the error identifier says so.
		UserError zero = assertThrows(UserError.class, () -> run(operator("split_data", Map.of("partitions", "0")), 1, input));
		assertEquals("split_data.zero_sum", zero.getErrorIdentifier());
	}

	@Test
	void selectAttributesKeepsTheSubset() throws Exception {
		// The subset is given as "price|a", but the output keeps the table's order, a then price.
		Table result = runTable("select_attributes", Map.of("attribute_filter_type", "subset", "attributes", "price|a"), data());
		assertEquals(List.of("a", "price"), result.labels());
	}

	@Test
	void sortOrdersByColumnsInTurn() throws Exception {
		// Ties on a are broken by price descending: the two rows with a=1 have prices 2.5 and 4.5,
		// so 4.5 comes first.
		Table result = runTable("sort", Map.of("sort_by", list("a", "ascending", "price", "descending")), data());
		assertEquals(List.of(1.0, 1.0, 2.0, 3.0), values(result, "a"));
		assertEquals(List.of(4.5, 2.5, 3.5, 1.5), values(result, "price"));
		assertThrows(UserError.class, () -> runTable("sort", Map.of("sort_by", list("nothing", "ascending")), data()));
	}

	/** store, month, sales: A jan 1, A feb 2, B jan 3, A jan 4 */
	private static IOTable sales(String[] stores, String[] months, double[] amounts) {
		return new IOTable(Builders.newTableBuilder(stores.length).addNominal("store", i -> stores[i])
				.addNominal("month", i -> months[i]).addReal("sales", i -> amounts[i]).build(new SequentialContext()));
	}

	@Test
	void pivotSpreadsGroupingValuesAndItsModelPivotsNewData() throws Exception {
		IOTable training = sales(new String[] { "A", "A", "B", "A" }, new String[] { "jan", "feb", "jan", "jan" },
				new double[] { 1, 2, 3, 4 });
		Operator pivot = operator("pivot", Map.of("group_by_attributes", "store", "column_grouping_attribute", "month",
				"aggregation_attributes", list("sales", "sum")));
		// The pivot has three outputs; the third, index 2, is the preprocessing model.
		List<IOObject> results = run(pivot, 3, training);
		Table pivoted = ((IOTable) results.get(0)).getTable();
		// Columns are named aggregation(attribute)_value in value order, feb before jan: A's jan
		// sum is 1+4=5, B's is 3, and B has no feb, so it gets NaN.
		assertEquals(List.of("store", "sum(sales)_feb", "sum(sales)_jan"), pivoted.labels());
		assertEquals(List.of("A", "B"), values(pivoted, "store"));
		assertEquals(List.of(5.0, 3.0), values(pivoted, "sum(sales)_jan"));
		assertTrue(Double.isNaN(pivoted.column("sum(sales)_feb").getNumeric(1)));

		PivotPreprocessingModel model = (PivotPreprocessingModel) results.get(2);
		IOTable fresh = sales(new String[] { "C", "C" }, new String[] { "jan", "mar" }, new double[] { 7, 8 });
		// The model keeps the training columns: C's jan gives 7, and mar has no column, so its row
		// adds nothing.
		Table applied = model.apply(fresh, pivot).getTable();
		assertEquals(pivoted.labels(), applied.labels());
		assertEquals(List.of(7.0), values(applied, "sum(sales)_jan"));
	}

	/** The studio's handler of the pivot model's JSON entries. */
	private static final class PivotModelHandler extends JsonStorableIOObjectHandler {

		@Override
		public String getSuffix() {
			return "pivotmodel";
		}

		@Override
		public Class<?> getIOOClass() {
			return PivotPreprocessingModel.class;
		}

		@Override
		public Class<?> getEntryType() {
			return JsonIOObjectEntry.class;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void pivotModelIsStoredAsJsonAndReadBackOnceRegistered() throws Exception {
		IOTable training = sales(new String[] { "A", "B", "A" }, new String[] { "jan", "jan", "feb" }, new double[] { 1, 3, 2 });
		Operator pivot = operator("pivot", Map.of("group_by_attributes", "store", "column_grouping_attribute", "month",
				"aggregation_attributes", list("sales", "sum")));
		PivotPreprocessingModel model = (PivotPreprocessingModel) run(pivot, 3, training).get(2);
		// The handler must be registered before getHandler is called for the model class.
		new PivotModelHandler().register();
		JsonIOObjectEntry<PivotPreprocessingModel> entry = (JsonIOObjectEntry<PivotPreprocessingModel>) JsonStorableIOObjectHandler
				.getHandler(PivotPreprocessingModel.class).createEntry("pivot", new BasicFolder(dir.resolve("repository").toFile()));
		entry.storeData(model);
		// The data was stored, but reading it back fails until the model class is registered with
		// the resolver.
		assertThrows(RepositoryException.class, entry::retrieveData);
		// what the refused init registers
		JsonStorableIOObjectResolver.INSTANCE.register(PivotPreprocessingModel.class);
		PivotPreprocessingModel back = entry.retrieveData();
		IOTable fresh = sales(new String[] { "C", "C", "D" }, new String[] { "feb", "mar", "jan" }, new double[] { 7, 8, 9 });
		Table applied = back.apply(fresh, pivot).getTable();
		assertEquals(List.of("store", "sum(sales)_feb", "sum(sales)_jan"), applied.labels());
		assertEquals(List.of("C", "D"), values(applied, "store"));
		// C's feb sale gives 7; D has no feb row, so it gets NaN under the training columns.
		assertEquals(List.of(7.0, Double.NaN), values(applied, "sum(sales)_feb"));
	}

	@Test
	void startReportsTheInitRefused() throws Exception {
		// A second start returns the extension list, in which blending is marked as refused.
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("blending") && e.isRefused()));
		// Calling the init directly fails; the causes are joined so the two expected messages can
		// be searched anywhere in the chain.
		Throwable error = assertThrows(Throwable.class, PluginInitBlending::initPlugin);
		String causes = "";
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		assertTrue(causes.contains("No studio signature on the code of: com.solrevex.altair.license.StudioConstraintsManager"),
				causes);
		assertTrue(causes.contains("PluginInitProfessional, com.solrevex.extension.blending.PluginInitBlending"), causes);
	}

	@Test
	void pivotAggregatesOtherColumnsWithTheDefaultFunction() throws Exception {
		// Without a column grouping, every other column is averaged per name: y has a = 1 and 1
		// and prices 2.5 and 4.5, giving 1.0 and 3.5.
		Table result = runTable("pivot", Map.of("group_by_attributes", "name", "use_default_aggregation", "true",
				"default_aggregation_function", "average"), data());
		assertEquals(List.of("name", "average(a)", "average(price)"), result.labels());
		assertEquals(List.of(3.0, 1.0, 2.0), values(result, "average(a)"));
		assertEquals(List.of(1.5, 3.5, 3.5), values(result, "average(price)"));
	}

	@Test
	void runFromTheStartSortsAndPivotsACsv() throws Exception {
		// The rows are not sorted; sorting by store puts A first, and the pivot gives A feb 2, jan
		// 1+4=5, while B has no feb and prints "?".
		File csv = Files.writeString(dir.resolve("sales.csv"), "store,month,sales\nB,jan,3\nA,feb,2\nA,jan,1\nA,jan,4\n").toFile();
		File process = Files.writeString(dir.resolve("pivot.xml"), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"blending:sort\" name=\"Sort\"><list key=\"sort_by\">"
				+ "<parameter key=\"store\" value=\"ascending\"/></list></operator>"
				+ "<operator class=\"blending:pivot\" name=\"Pivot\"><parameter key=\"group_by_attributes\" value=\"store\"/>"
				+ "<parameter key=\"column_grouping_attribute\" value=\"month\"/><list key=\"aggregation_attributes\">"
				+ "<parameter key=\"sales\" value=\"sum\"/></list></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Sort\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Sort\" from_port=\"example set output\" to_op=\"Pivot\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Pivot\" from_port=\"example set output\" to_port=\"result 1\"/></process></operator></process>").toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A nonzero exit shows the printed output as the failure message.
		assertEquals(0, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)),
				out.toString(StandardCharsets.UTF_8));
		assertEquals(List.of("store,sum(sales)_feb,sum(sales)_jan", "A,2,5", "B,?,3"),
				out.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
	}

	@Test
	void everyOperatorOfTheExtensionIsRegistered() {
		// A LinkedHashMap keeps the keys in order, so a failure message lists each key with its
		// result.
		Map<String, Boolean> found = new LinkedHashMap<>();
		for (String key : List.of("set_role", "generate_columns", "generate_id", "rename", "rename_by_row",
				"set_positive_value", "text_to_nominal", "trim_attribute_values", "split_data", "select_attributes",
				"sort", "pivot")) {
			found.put(key, OperatorService.getOperatorKeys().contains("blending:" + key));
		}
		assertTrue(found.values().stream().allMatch(b -> b), found.toString());
	}
}
