/*
 * Runs the data structure extension's operators from process files beside this class on CSV text
 * written to a temporary directory. Assertions cover validation statuses, adjusted columns, the
 * mapping the data assistant dialog writes back, the JSON storage and renderers of a stored
 * schema, and the schema builder's defaults and cloning. The application is started once in
 * command-line mode. The helpers `csv()` and `statuses()` turn text into example sets and
 * validation results into per-attribute lists. Tests that change parameters do so on freshly
 * loaded processes, so one test's changes stay out of the others.
 */
package com.solrevex.extension.datastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import javax.swing.SwingUtilities;
import com.solrevex.extension.datastructure.dataassistant.DataAssistantCallbackAdapter;
import com.solrevex.extension.datastructure.operator.data_module.AdjustDataToSchemaOperator;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetSchemaBuilder;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextIOObject;
import com.solrevex.extension.datastructure.problemcontext.ProblemContext;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.operator.IOContainer;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.tools.Ontology;

/** The data structure operators, created from the extension list and run in a process. */
class DataStructureTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Starting once for the class registers the extension's operators and IO object handlers
		// that every test uses.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/**
	 * Writes the text to `<name>.csv` in the shared directory and reads it back as an example set.
	 */
	private static ExampleSet csv(String name, String text) throws Exception {
		File file = new File(dir, name + ".csv");
		Files.writeString(file.toPath(), text);
		return Launcher.readCsv(file);
	}

	/**
	 * Collects the Status of every validation row whose Schema Name equals the attribute, in row
	 * order, so index lookups such as `get(4)` depend on that order.
	 */
	private static List<String> statuses(ExampleSet validation, String attribute) {
		Attribute schemaName = validation.getAttributes().get("Schema Name");
		Attribute status = validation.getAttributes().get("Status");
		List<String> result = new ArrayList<>();
		for (Example example : validation) {
			if (attribute.equals(example.getValueAsString(schemaName))) {
				result.add(example.getValueAsString(status));
			}
		}
		return result;
	}

	@Test
	void schemaFromAttributeOperatorsValidatesDataAndFailsChangedData() throws Exception {
		String train = "id,age,color\n1,20,red\n2,30,blue\n3,,red\n4,40,green\n";
		Process process = new Process(getClass().getResourceAsStream("schema.xml"));
		// The inputs are the training data, an identical copy and a changed set; the results are
		// read as the copy's validation, the changed set's validation and the schema.
		IOContainer results = process.run(new IOContainer(csv("train", train), csv("same", train),
				csv("changed", "id,age,color\n1,21,red\n2,30,blue\n3,35,yellow\n4,40,green\n")));

		ExampleSet valid = (ExampleSet) results.getElementAt(0);
		// age may be missing, to be replaced: a warning, no failure
		assertEquals(List.of("valid", "valid", "valid", "warning", "valid"), statuses(valid, "age"));
		assertTrue(statuses(valid, "color").stream().allMatch("valid"::equals));
		ExampleSet changed = (ExampleSet) results.getElementAt(1);
		// another spread of ages, and a colour the subset policy does not know
		assertEquals("fail", statuses(changed, "age").get(4));
		assertEquals("fail", statuses(changed, "color").get(4));
		// The schema output is unwrapped from its IO object to check the name and the
		// per-attribute optional flag.
		DataSchema schema = ((DataSchemaIOObject) results.getElementAt(2)).getSchema();
		assertEquals("people", schema.getName());
		assertTrue(schema.getAttribute("color").isOptional());
	}

	@Test
	void adjustmentMapsRenamedAndRetypedColumnsOntoTheSchemaAndFillsMissings() throws Exception {
		Process process = new Process(getClass().getResourceAsStream("adjust.xml"));
		// The first set gives the schema; the second renames id, age and color to ID, years and
		// colour and holds decimal ages.
		IOContainer results = process.run(new IOContainer(csv("people", "id,age,color\n1,20,red\n2,30,blue\n3,,red\n"),
				csv("user", "ID,years,colour\n7,20.5,red\n8,31.9,blue\n9,,red\n")));

		ExampleSet adjusted = (ExampleSet) results.getElementAt(0);
		// The adjusted set takes the schema's column names and order.
		assertEquals("id, age, color", String.join(", ", names(adjusted)));
		Attribute age = adjusted.getAttributes().get("age");
		// The age column is typed `INTEGER` even though its missing value is filled with a
		// non-whole average.
		assertEquals(Ontology.INTEGER, age.getValueType());
		List<Double> ages = new ArrayList<>();
		// The ages are collected as raw doubles, so any fraction left after adjustment shows up in
		// the list.
		adjusted.forEach(example -> ages.add(example.getValue(age)));
		// cut to whole years, the missing one replaced by their average
		assertEquals(List.of(20.0, 31.0, 25.5), ages);
		ProblemContext context = ((ProblemContextIOObject) results.getElementAt(1)).getProblemContext();
		// The problem context maps each schema attribute to the list of data columns it was taken
		// from.
		assertEquals(List.of("years"), context.get("Adjust").getDataSchemaMapping().get("age"));
	}

	@Test
	void columnsReplacedByTheSameMethodAreAllFilled() throws Exception {
		Process process = new Process(getClass().getResourceAsStream("adjust.xml"));
		// Switching Missings to a subset of two columns makes it replace both age and height.
		process.getOperator("Missings").setParameter("attribute_filter_type", "subset");
		process.getOperator("Missings").setParameter("attributes", "age|height");
		// Each pair is a schema attribute and the data column that feeds it, joined into the list
		// parameter's string form.
		process.getOperator("Adjust").setParameter("mapping", ParameterTypeList.transformList2String(List.of(
				new String[] { "id", "ID" }, new String[] { "age", "years" }, new String[] { "height", "size" })));
		// Here years 20 and 35 give 27.5, and size 171 and 175 give 173.
		IOContainer results = process.run(new IOContainer(csv("sized", "id,age,height\n1,20,170\n2,30,\n3,,180\n"),
				csv("usersized", "ID,years,size\n7,20,171\n8,,175\n9,35,\n")));
		// both columns to be replaced by their average are filled, not only the last one
		assertEquals(List.of("id,age,height", "7,20,171", "8,27.5,175", "9,35,173"),
				List.of(Launcher.toText(results.getElementAt(0)).split("\n")));
	}

	@Test
	void aRangeEqualToTheSchemasIsASubsetOfIt() throws Exception {
		String train = "id,age,color\n1,20,red\n2,30,blue\n3,,red\n4,40,green\n";
		Process process = new Process(getClass().getResourceAsStream("schema.xml"));
		// Restricting Policy to age and color limits which attributes its rules cover; the same
		// training text feeds all three inputs.
		process.getOperator("Policy").setParameter("attribute_filter_type", "subset");
		process.getOperator("Policy").setParameter("attributes", "age|color");
		IOContainer results = process.run(new IOContainer(csv("ranged", train), csv("ranged2", train), csv("ranged3", train)));
		// the training data against its own schema: the ages span the schema's range, no more
		assertEquals("valid", statuses((ExampleSet) results.getElementAt(0), "age").get(4));
	}

	private static List<String> names(ExampleSet exampleSet) {
		// Collects the attribute names in the set's attribute order.
		List<String> names = new ArrayList<>();
		exampleSet.getAttributes().forEach(attribute -> names.add(attribute.getName()));
		return names;
	}

	@Test
	void dataAssistantDialogWritesTheMappingItsPageSetsBack() throws Exception {
		// The process runs once before the dialog opens; the page then finds the user columns
		// (such as years) and the schema's (such as age) through the adapter.
		Process process = new Process(getClass().getResourceAsStream("adjust.xml"));
		process.run(new IOContainer(csv("people2", "id,age,color\n1,20,red\n2,30,blue\n"),
				csv("user2", "ID,years,colour\n7,20.5,red\n8,31.9,blue\n")));
		AdjustDataToSchemaOperator adjust = (AdjustDataToSchemaOperator) process.getRootOperator().getSubprocess(0)
				.getOperatorByName("Adjust");
		// The dialog opens from the link button parameter open_data_assistant, whose action is
		// called directly.
		ParameterTypeLinkButton button = (ParameterTypeLinkButton) adjust.getParameterTypes().stream()
				.filter(type -> type.getKey().equals("open_data_assistant")).findFirst().orElseThrow();
		// The action runs on the event thread with no event; the second empty call lets the dialog
		// show before windows are searched.
		SwingUtilities.invokeAndWait(() -> button.getAction().actionPerformed(null));
		SwingUtilities.invokeAndWait(() -> { });

		// Of all open windows, the first showing `ButtonDialog` is taken to be the assistant.
		ButtonDialog dialog = (ButtonDialog) Arrays.stream(Window.getWindows())
				.filter(window -> window instanceof ButtonDialog && window.isShowing()).findFirst().orElseThrow();
		assertEquals("data_assistant_panel", dialog.getKey());
		Object caller = WindowDriver.find(dialog.getContentPane(), BrowserView.class).getBrowser().mainFrame().orElseThrow()
				.executeJavaScript("window.caller");
		DataAssistantCallbackAdapter adapter = (DataAssistantCallbackAdapter) caller;
		// the page reads both schemas and sends its mapping
		assertTrue(adapter.getUserData().contains("\"years\"") && adapter.getSchema().contains("\"age\""));
		// The mapping crosses age and color, so the assertion can only pass if this mapping, not a
		// match by names, is written back.
		adapter.setMapping("{\"id\":[\"ID\"],\"age\":[\"colour\"],\"color\":[\"years\"]}");
		// OK is clicked on the event thread, and the queue is flushed so the parameter is set
		// before it is read.
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog.getContentPane(), "OK").doClick());
		SwingUtilities.invokeAndWait(() -> { });

		List<String> mapping = new ArrayList<>();
		// Each list entry is a schema attribute and a data column, joined here as
		// attribute=column.
		adjust.getParameterList("mapping").forEach(pair -> mapping.add(pair[0] + "=" + pair[1]));
		assertTrue(mapping.containsAll(List.of("age=colour", "color=years", "id=ID")), mapping.toString());
	}

	@Test
	void storedSchemaReadsBackEqualAndRenders() throws Exception {
		DataSchemaIOObject object = new DataSchemaIOObject(new ExampleSetSchemaBuilder(
				csv("stored", "id,age,color\n1,20,red\n2,,blue\n")).name("stored").build());
		// The handler is found by IO object class; its suffix names the stored file type.
		JsonStorableIOObjectHandler<?, ?> handler = JsonStorableIOObjectHandler.getHandler(DataSchemaIOObject.class);
		assertEquals("data_schema_json", handler.getSuffix());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The schema is written to memory and read back, so the round trip needs no file, and the
		// two schemas are compared with `equals`.
		handler.write(object, out);
		DataSchemaIOObject read = (DataSchemaIOObject) handler.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(object.getSchema(), read.getSchema());

		List<Renderer> renderers = RendererService.getRenderers(read);
		assertEquals("Attribute Properties", renderers.get(0).getName());
		// The first renderer shows a table with one row per attribute, so three columns give three
		// rows and age sits at row 1.
		JTable table = ((DataViewer) renderers.get(0).getVisualizationComponent(read, null)).getTable();
		assertEquals(3, table.getRowCount());
		assertEquals("age", table.getValueAt(1, 0));
		assertEquals("Data Set", renderers.get(1).getName());
	}

	@Test
	void defaultNameAndDescriptionOfASchema() throws Exception {
		// With no name given, the builder derives the name and description from the attribute
		// count, here 2.
		DataSchema schema = new ExampleSetSchemaBuilder(csv("defaults", "a,b\n1,2\n")).build();
		assertEquals("DataSchema 2 attributes", schema.getName());
		assertEquals("DataSchema for 2 attributes", schema.getDescription());
	}

	@Test
	void aClonedBuilderChangesOnlyItsOwnAttributes() throws Exception {
		ExampleSetSchemaBuilder builder = new ExampleSetSchemaBuilder(csv("cloned", "a,b\n1,2\n"));
		// The clone's changes to attribute a must not reach the builder it came from, which is
		// built afterwards.
		DataSchema changed = builder.getClone().optional("a", true).dataSetDescription("a", "changed").build();
		DataSchema original = builder.build();
		assertTrue(changed.getAttribute("a").isOptional());
		assertEquals("changed", changed.getAttribute("a").getDescription());
		assertFalse(original.getAttribute("a").isOptional());
		// An attribute that was never described gets the default text built from its name.
		assertEquals("AttributeProperty for attribute a", original.getAttribute("a").getDescription());
	}
}
