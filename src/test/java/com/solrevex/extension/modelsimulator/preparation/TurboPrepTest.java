/*
 * Checks the Turbo Prep data preparation steps, first by calling them directly and then by driving
 * its Swing window. start() reads one shared data set from a CSV in a class-wide temporary folder,
 * and most tests use it as input. Several tests also check that a step left that input unchanged.
 * The window tests share the MainView singleton and build or show a frame for it. They change
 * Swing state only inside invokeAndWait on the event thread, and use waitFor to poll until
 * previews and commits that finish later have landed. find and collect walk the component tree to
 * reach controls by type and predicate, while openView and apply repeat what the views do when
 * they open and when a transformation is activated.
 */
package com.solrevex.extension.modelsimulator.preparation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationDataPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationListEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.html5charts.ChartsTest;
import com.solrevex.extension.html5charts.gui.chart.ChartDisplayPanel;
import com.solrevex.extension.html5charts.gui.chart.ChartGUIRegistry;
import com.solrevex.extension.html5charts.gui.chart.implementations.html5.HTML5HighChartsChartGUI;
import com.solrevex.extension.modelsimulator.columninfo.ColumnInfoDialog;
import com.solrevex.extension.modelsimulator.dataviewer.SelectionDataTable;
import com.solrevex.extension.modelsimulator.export.ExportFileTools;
import com.solrevex.extension.modelsimulator.preparation.actions.OpenChartsAction;
import com.solrevex.extension.modelsimulator.preparation.cleansing.wizard.AutoCleansingWizard;
import com.solrevex.extension.modelsimulator.export.ExportTypePanel.ExportTypes;
import com.solrevex.extension.modelsimulator.preparation.statistics.MatchCalculator;
import com.solrevex.extension.modelsimulator.preparation.transformation.RenameDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.undo.UndoManager;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeName;
import com.solrevex.operator.preprocessing.filter.Nominal2Date;
import com.solrevex.operator.preprocessing.filter.RemoveDuplicates;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;
import com.teamdev.jxbrowser.browser.Browser;

/**
 * Turbo Prep's steps on a small hand-made CSV, built as its transformations build them: each applied to the data
 * in a process of its own, the data before staying as it was; undo goes back step by step.
 */
class TurboPrepTest {

	/**
	 * Being static, the folder is created once for the whole class, so every file written by
	 * start() and write() stays there until all tests have run.
	 */
	@TempDir
	static Path folder;

	/**
	 * The shared data has four nominal or integer columns and three rows, and the last row has an
	 * empty shipped cell. Tests assert that steps return new sets rather than changing this one,
	 * because any change here would break the tests that run after it.
	 */
	private static ExampleSet data;

	@BeforeAll
	static void start() throws Exception {
		// The platform has to be up before any operator is created or any file is read, which is
		// why this runs once before all tests.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		File csv = folder.resolve("orders.csv").toFile();
		// Later assertions depend on these values: amounts 10, 25 and 7 in file order (mean 14),
		// and a missing shipped value in the third row.
		Files.writeString(csv.toPath(), "customer,ordered,shipped,amount\n" + "ann,2024-01-05,2024-01-07,10\n"
				+ "bob,2024-02-11,2024-02-15,25\n" + "cid,2024-03-02,,7\n");
		data = Launcher.readCsv(csv);
	}

	/**
	 * Tests compare these lists in order, so they depend on the order that
	 * getAllAttributesForStatisticsUpdate returns.
	 */
	private static List<String> names(ExampleSet exampleSet) {
		return DataPathOperator.getAllAttributesForStatisticsUpdate(exampleSet);
	}

	@Test
	void renameKeepsTheColumnAndItsWidth() throws Exception {
		// The operator's own parameters must name the same columns that are passed to the step
		// below; the step builds its annotation from those names.
		Operator rename = OperatorService.createOperator(ChangeAttributeName.class);
		rename.setParameter("old_name", "amount");
		rename.setParameter("new_name", "total");
		RenameDataPathOperator step = new RenameDataPathOperator("Rename", rename, "amount", "total");

		// applyOperator returns a new set. The check on data afterwards shows the input kept its
		// old name.
		ExampleSet renamed = step.applyOperator(data);

		assertEquals(List.of("customer", "ordered", "shipped", "total"), names(renamed));
		// Row index 1 is the second data row, whose amount is 25. A delta of 0 works because whole
		// numbers are stored exactly.
		assertEquals(25, renamed.getExample(1).getValue(renamed.getAttributes().get("total")), 0);
		assertEquals(List.of("customer", "ordered", "shipped", "amount"), names(data));
		// This is a mutable copy because updateColumnWidths changes the map in place: the width of
		// 80 moves from the old key to the new one, and Map.of would reject that change.
		Map<String, Integer> widths = new HashMap<>(Map.of("amount", 80));
		step.updateColumnWidths(widths);
		assertEquals(Map.of("total", 80), widths);
		assertEquals("Rename amount to total", step.getAnnotation());
	}

	@Test
	void shiftClickExtendsTheColumnSelectionWithoutRepeatingItsStart() throws Exception {
		List<String> selected = new LinkedList<>();
		// Building the table and sending events to it happen on the event thread. The list is
		// filled inside the lambda and read only after invokeAndWait has returned.
		SwingUtilities.invokeAndWait(() -> {
			SelectionDataTable table = new SelectionDataTable(java.awt.Color.WHITE);
			table.setExampleSet(data, new PreparationStatistics(data));
			table.setColumnSelectionEnabled(true);
			table.setMultiColumnSelection(true);
			// Each pair is a column index and a modifier mask: a plain click on column 0, then a
			// shift click on column 2.
			for (int[] click : new int[][] { { 0, 0 }, { 2, InputEvent.SHIFT_DOWN_MASK } }) {
				// The +2 pixel offset below moves the point inside the cell's rectangle, so the
				// table resolves it to that column and not to a border.
				java.awt.Rectangle cell = table.getCellRect(0, click[0], true);
				table.mouseReleased(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, click[1], cell.x + 2, cell.y + 2, 1, false));
			}
			table.getCurrentSelection().forEach(column -> selected.add(column.getAttributeName()));
		});
		// A shift click from column 0 to column 2 selects columns 0, 1 and 2, each once, even
		// though column 0 was already selected.
		assertEquals(List.of("customer", "ordered", "shipped"), selected);
	}

	/** The change to dates: the loop over the selected columns runs the conversion for each, in place. */
	@Test
	void changeToDatesLoopsOverTheSelectedColumns() throws Exception {
		// The operator is created from its description key. It is a chain with one subprocess, and
		// the test wires that subprocess below.
		OperatorChain loop = (OperatorChain) OperatorService
				.createOperator(OperatorService.getOperatorDescription("concurrency:loop_attributes"));
		List<SelectedColumn> selected = List.of(new SelectedColumn("ordered", Ontology.NOMINAL),
				new SelectedColumn("shipped", Ontology.NOMINAL));
		// Besides setting the parameters, the helper returns the selected names joined with ", ",
		// which is what this assertion checks.
		assertEquals("ordered, shipped", AttributeSelectionHelper.setAttributeSelectionParameters(loop, selected));
		// With results reused, each pass works on the previous pass's output, so both selected
		// columns end up converted in one set.
		loop.setParameter("reuse_results", "true");
		Operator toDate = OperatorService.createOperator(Nominal2Date.class);
		// The macro resolves on each pass to the column currently being looped over, so a single
		// converter serves every selected column.
		toDate.setParameter("attribute_name", "%{loop_attribute}");
		toDate.setParameter("date_format", "yyyy-MM-dd");
		loop.getSubprocess(0).addOperator(toDate);
		// The chain's inner source feeds the converter and the converter feeds the inner sink.
		// Without this wiring the subprocess would have nothing to deliver.
		loop.getSubprocess(0).getInnerSources().getPortByIndex(0).connectTo(toDate.getInputPorts().getPortByIndex(0));
		toDate.getOutputPorts().getPortByIndex(0).connectTo(loop.getSubprocess(0).getInnerSinks().getPortByIndex(0));
		// The port names tell the step where to feed data into the chain and where to take it out;
		// the statistics list names the two converted columns.
		SimpleDataPathOperator step = new SimpleDataPathOperator("Change to Dates", loop, "Parse dates in ordered, shipped",
				"input 1", "output 1", true, DataPathOperator.getAttributesForStatisticsUpdateFromSelection(selected),
				new LinkedList<>());

		ExampleSet dates = step.applyOperator(data);

		// The conversion happens in place: the column order is the same as in the input.
		assertEquals(List.of("customer", "ordered", "shipped", "amount"), names(dates));
		assertTrue(Ontology.ATTRIBUTE_VALUE_TYPE.isA(dates.getAttributes().get("ordered").getValueType(), Ontology.DATE_TIME));
		assertTrue(Ontology.ATTRIBUTE_VALUE_TYPE.isA(dates.getAttributes().get("shipped").getValueType(), Ontology.DATE_TIME));
		// The empty shipped cell of the third row stays missing after parsing and reads as NaN.
		assertTrue(Double.isNaN(dates.getExample(2).getValue(dates.getAttributes().get("shipped"))));
		// The shared input is still nominal, so the conversion worked on a copy.
		assertTrue(data.getAttributes().get("ordered").isNominal());
	}

	/** The cleanse view's duplicate removal, as it sets it up: rows that agree on the selected columns go. */
	@Test
	void removeDuplicatesKeepsTheFirstRowOfEach() throws Exception {
		Operator duplicates = OperatorService.createOperator(RemoveDuplicates.class);
		// Only the ordered column is compared, so rows with different amounts still count as
		// duplicates.
		AttributeSelectionHelper.setAttributeSelectionParameters(duplicates,
				List.of(new SelectedColumn("ordered", Ontology.NOMINAL)));
		// The first two rows share an ordered value and the third differs, so three rows should
		// leave two.
		ExampleSet twice = Launcher.readCsv(write("twice.csv", "ordered,amount\n2024-01-05,1\n2024-01-05,2\n2024-02-01,3\n"));
		ExampleSet unique = new SimpleDataPathOperator("Remove Duplicates", duplicates, "Remove duplicates in ordered",
				new LinkedList<>(), new LinkedList<>()).applyOperator(twice);
		assertEquals(2, unique.size());
		// Of the two equal rows, the one with amount 1 (the first) is kept.
		assertEquals(1, unique.getExample(0).getValue(unique.getAttributes().get("amount")), 0);
	}

	/**
	 * Writes text into the shared temporary folder. Writing the same name again overwrites the
	 * earlier file.
	 */
	private static File write(String name, String text) throws Exception {
		File file = folder.resolve(name).toFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** The merge view ranks the second data sets by their best matching column. */
	@Test
	void keyColumnsMatchByTheirValues() throws Exception {
		ExampleSet customers = Launcher.readCsv(write("customers.csv", "name,city,age\nann,Rome,30\nbob,Oslo,40\ndan,Rome,20\n"));
		PreparationStatistics orders = new PreparationStatistics(data);
		PreparationStatistics people = new PreparationStatistics(customers);
		com.solrevex.example.Attribute customer = data.getAttributes().get("customer");

		// Two of the three customer values in the orders also appear among the three names, which
		// gives 2/3.
		assertEquals(2 / 3.0, MatchCalculator.calculateMatch(customer, customers.getAttributes().get("name"), orders, people), 1e-9);
		// No customer value appears among the cities, so the match is 0 and not NaN.
		assertEquals(0, MatchCalculator.calculateMatch(customer, customers.getAttributes().get("city"), orders, people), 0);
		// A nominal column compared with a numeric one gives NaN. Two numeric columns instead
		// compare ranges, as the following check shows: (25 − 20) / (40 − 7) = 5/33.
		assertTrue(Double.isNaN(MatchCalculator.calculateMatch(customer, customers.getAttributes().get("age"), orders, people)));
		// amounts 7 to 25 and ages 20 to 40 overlap from 20 to 25, of 7 to 40
		assertEquals(5 / 33.0, MatchCalculator.calculateMatch(data.getAttributes().get("amount"),
				customers.getAttributes().get("age"), orders, people), 1e-9);
	}

	/** A class of the label that no row holds leaves the correlation with the classes that the rows hold. */
	@Test
	void correlationWithTheLabelSkipsAClassWithoutRows() {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute kind = AttributeFactory.createAttribute("kind", Ontology.NOMINAL);
		// Mapping a string adds it to the column's classes. The third class is mapped without any
		// row holding it.
		double low = kind.getMapping().mapString("low");
		double high = kind.getMapping().mapString("high");
		kind.getMapping().mapString("none");
		// With x = 1, 2, 9, 10 (mean 5.5) and the first class as 1, 1, 0, 0: the products sum to
		// −8, x's squares to 65 and the indicator's to 1. The expected 64/65 is the square of that
		// r, so the class without rows must not change the result.
		ExampleSet set = ExampleSets.from(x, kind).withRole(kind, Attributes.LABEL_NAME).addRow(new double[] { 1, low })
				.addRow(new double[] { 2, low }).addRow(new double[] { 9, high }).addRow(new double[] { 10, high }).build();
		// x against low as 1/0: r = -8 / sqrt(65 * 1)
		assertEquals(64 / 65.0, new PreparationStatistics(set).getQualityMeasurementsHandler().getCorrelation("x"), 1e-9);
	}

	/** Before a merge both sides get one type per kind of column, their values kept, so that they can be appended. */
	@Test
	void typeUnificationGivesColumnsOfOneKindOneType() throws Exception {
		// The second row's amount is empty, and the amounts here are whole numbers while the other
		// file holds 2.5, so the two sets start with different amount types.
		ExampleSet whole = Launcher.readCsv(write("whole.csv", "item,amount\npen,3\ncup,\n"));
		ExampleSet parts = Launcher.readCsv(write("parts.csv", "item,amount\nink,2.5\n"));
		DataPath.performTypeUnification(whole);
		DataPath.performTypeUnification(parts);
		for (String name : List.of("item", "amount")) {
			// After unification, each column has the same value type on both sides, which is what
			// lets one set be appended to the other.
			assertEquals(parts.getAttributes().get(name).getValueType(), whole.getAttributes().get(name).getValueType());
		}
		assertEquals(List.of("item", "amount"), names(whole));
		// Values survive the type change: the nominal text, the number 3 and the missing amount.
		assertEquals("cup", whole.getExample(1).getValueAsString(whole.getAttributes().get("item")));
		assertEquals(3, whole.getExample(0).getValue(whole.getAttributes().get("amount")), 0);
		assertTrue(Double.isNaN(whole.getExample(1).getValue(whole.getAttributes().get("amount"))));
	}

	@Test
	void aStepThatFailsSaysWhy() throws Exception {
		Operator rename = OperatorService.createOperator(ChangeAttributeName.class);
		rename.setParameter("old_name", "price");
		rename.setParameter("new_name", "cost");

		// The step fails because no column has the old name. The failure comes out as
		// DataPathOperationException and not as a platform error.
		assertThrows(DataPathOperationException.class,
				() -> new RenameDataPathOperator("Rename", rename, "price", "cost").applyOperator(data));
	}

	@Test
	void undoGoesBackStepByStepAndKeepsOnlyTheNewestSteps() {
		// The manager holds at most two steps. Adding a third drops the oldest.
		UndoManager undo = new UndoManager(2);
		assertFalse(undo.isUndoPossible());
		// Clones give three distinct objects, which the assertSame checks need in order to tell
		// the steps apart.
		ExampleSet first = data.clone();
		ExampleSet second = data.clone();
		ExampleSet third = data.clone();
		undo.addStep(first, new PreparationStatistics(first));
		undo.addStep(second, new PreparationStatistics(second));
		undo.addStep(third, new PreparationStatistics(third));

		// Undo returns the newest step first. After two undos the third returns null because the
		// first step was dropped when the capacity was exceeded.
		assertSame(third, undo.undo().getExampleSet());
		assertSame(second, undo.undo().getExampleSet());
		assertNull(undo.undo());
	}

	@Test
	void exportWritesCsvAndExcelThatReadBack() throws Exception {
		File csv = folder.resolve("export.csv").toFile();
		// Writing CSV and reading it back must give the same column order, three rows and a
		// missing value that is still missing.
		ExportFileTools.export(data, "orders", csv, ExportTypes.CSV);
		ExampleSet back = Launcher.readCsv(csv);
		assertEquals(names(data), names(back));
		assertEquals(3, back.size());
		assertEquals("bob", back.getExample(1).getValueAsString(back.getAttributes().get("customer")));
		assertTrue(Double.isNaN(back.getExample(2).getValue(back.getAttributes().get("shipped"))));

		File xlsx = folder.resolve("export.xlsx").toFile();
		ExportFileTools.export(data, "orders", xlsx, ExportTypes.EXCEL);
		try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
			// The sheet takes the name passed to export.
			Sheet sheet = workbook.getSheet("orders");
			// getLastRowNum is zero-based, so 3 means a header row plus three data rows.
			assertEquals(3, sheet.getLastRowNum());
			Row header = sheet.getRow(0);
			assertEquals("amount", header.getCell(3).getStringCellValue());
			assertEquals("cid", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(7, sheet.getRow(3).getCell(3).getNumericCellValue(), 0);
			// The missing shipped value is written as no cell at all, not as an empty string or
			// zero.
			assertNull(sheet.getRow(3).getCell(2));
		}
	}

	/**
	 * The window: Turbo Prep's panel with a data set; the transform view sorts it and the cleanse view removes
	 * duplicates, each step applied as its transformation builds it and committed from the view's action bar; in the
	 * transform view the last of two steps is undone; rolling the history back gives the data before the last step.
	 */
	@Test
	void transformAndCleanseViewsUndoAndHistoryInTheWindow() throws Exception {
		// The singleton outlives each test, so data sets added here stay in it for the window
		// tests that follow.
		MainView mainView = MainView.getSingleton();
		// The cast picks the constructor overload that takes a repository location when passing
		// null.
		DataPath orders = new DataPath("orders", data, (RepositoryLocation) null);
		ExampleSet people = Launcher.readCsv(write("people.csv", "name,city\nann,Rome\nbob,Oslo\n"));
		DataPath customers = new DataPath("customers", people, (RepositoryLocation) null);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Turbo Prep");
			frame.add(new DataPreparationPanel());
			frame.setSize(1200, 800);
			frame.setVisible(true);
			// The orders are added last, and the assertion after this block shows that the data
			// set added last is the one selected.
			mainView.addDataPath(customers);
			mainView.addDataPath(orders);
		});
		assertSame(orders, mainView.getDataSetsPanel().getSelectedDataPath());

		// transform: sort by amount, then remove customer, undo the removal, commit
		AbstractTransformationDataPanel transform = openView(mainView, MainView.Views.TRANSFORM, orders);
		// Sorting by amount puts the row with 7 first and the row with 25 last.
		apply(transform, "turbo_prep.transformation.sort", new SelectedColumn("amount", Ontology.INTEGER));
		apply(transform, "turbo_prep.transformation.remove", new SelectedColumn("customer", Ontology.NOMINAL));
		// Removing one column leaves three of the four.
		assertEquals(3, names(transform.getCurrentExampleSet()).size());
		SwingUtilities.invokeAndWait(mainView::undo);
		// Undo brings the removed column back while keeping the sort.
		assertEquals(4, names(transform.getCurrentExampleSet()).size());
		SwingUtilities.invokeAndWait(() -> transform.getActionBar()
				.performAction(I18N.getGUILabel("turbo_prep.transformation.action.commit")));
		// Only the sort is committed, because the undone removal is not part of the history.
		assertEquals(1, orders.getAllTransformations().size());
		ExampleSet sorted = orders.getCurrentExampleSet();
		// After the sort, the first row is the one with the smallest amount, 7.
		assertEquals("cid", sorted.getExample(0).getValueAsString(sorted.getAttributes().get("customer")));
		// Committing closes the view, which leaves no current view.
		assertNull(mainView.getCurrentView());

		// cleanse: z-transform the amounts (7, 10, 25 have the mean 14)
		AbstractTransformationDataPanel cleanse = openView(mainView, MainView.Views.CLEANSE, orders);
		// The z-transform takes the amounts' mean of 14, so 7 maps to a negative value.
		apply(cleanse, "turbo_prep.cleansing.normalization", new SelectedColumn("amount", Ontology.INTEGER));
		SwingUtilities.invokeAndWait(() -> cleanse.getActionBar()
				.performAction(I18N.getGUILabel("turbo_prep.cleansing.commit")));
		// Each commit adds one transformation to the data set: the sort and now the normalization.
		assertEquals(2, orders.getAllTransformations().size());
		ExampleSet normalized = orders.getCurrentExampleSet();
		assertTrue(normalized.getExample(0).getValue(normalized.getAttributes().get("amount")) < 0);

		// history: back to the data before the normalization
		orders.rollBack(1);
		// After rolling back with 1, one transformation remains and the first amount is the raw 7
		// again, with the sorted order kept.
		assertEquals(1, orders.getAllTransformations().size());
		assertEquals(7, orders.getCurrentExampleSet().getExample(0).getValue(
				orders.getCurrentExampleSet().getAttributes().get("amount")), 0);
	}

	/**
	 * The window: the generate view makes a column from an expression and the pivot view sums a column per group,
	 * each set up as the user would (the expression typed, the columns dropped on the targets) and committed.
	 */
	@Test
	void generateAndPivotViewsInTheWindow() throws Exception {
		MainView mainView = MainView.getSingleton();
		ExampleSet salesData = Launcher.readCsv(write("sales.csv", "region,amount\na,1\na,2\nb,5\n"));
		DataPath sales = new DataPath("sales", salesData, (RepositoryLocation) null);
		SwingUtilities.invokeAndWait(() -> {
			// The window may already be showing from an earlier test. show() builds a frame only
			// when it is not.
			show(mainView);
			mainView.addDataPath(sales);
			mainView.changeView(MainView.Views.GENERATE, sales);
		});
		Container generate = (Container) mainView.getCurrentView().getMainComponent();
		SwingUtilities.invokeAndWait(() -> {
			// The text field with 50 columns is the one that holds the new column's name.
			find(generate, com.solrevex.gui.tools.FilterTextField.class, field -> field.getColumns() == 50).setText("double");
			find(generate, com.solrevex.extension.modelsimulator.preparation.columndrag.ExpressionColumnNameDropTarget.class,
					area -> true).setText("[amount] * 2");
			// The preview is started through its button. Commit becomes possible only after the
			// preview has run, which is why the code waits for it.
			find(generate, javax.swing.AbstractButton.class,
					button -> button.getAction() != null && I18N.getGUILabel("turbo_prep.generate.viewer.preview.button")
							.equals(button.getAction().getValue(javax.swing.Action.NAME))).doClick();
		});
		String generateKey = I18N.getGUILabel("turbo_prep.generate.action.commit");
		waitFor(() -> mainView.getCurrentView().getActionBar().isActionEnabled(generateKey));
		SwingUtilities.invokeAndWait(() -> mainView.getCurrentView().getActionBar().performAction(generateKey));
		// the new column comes first, then the columns the expression uses, then the others
		assertEquals(List.of("double", "amount", "region"), names(sales.getCurrentExampleSet()));
		// Row index 2 has amount 5, and the expression doubles it to 10.
		assertEquals(10, sales.getCurrentExampleSet().getExample(2).getValue(
				sales.getCurrentExampleSet().getAttributes().get("double")), 0);

		SwingUtilities.invokeAndWait(() -> mainView.changeView(MainView.Views.PIVOT, sales));
		Container pivot = (Container) mainView.getCurrentView().getMainComponent();
		List<com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameDropTarget> targets = new LinkedList<>();
		// The drop targets are collected in the order the tree walk finds them. The result shows
		// that the first target sets the group and the third sets the column to sum.
		collect(pivot, com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameDropTarget.class, targets);
		String pivotKey = I18N.getGUILabel("turbo_prep.pivot.action.commit");
		// each drop starts a preview of its own: the second waits for the first, so no earlier preview lands last
		SwingUtilities.invokeAndWait(() -> targets.get(0).acceptColumn(new SelectedColumn("region", Ontology.NOMINAL), null));
		// Waiting for commit to become enabled lets the first preview finish before the second
		// drop starts another one.
		waitFor(() -> mainView.getCurrentView().getActionBar().isActionEnabled(pivotKey));
		SwingUtilities.invokeAndWait(() -> targets.get(2).acceptColumn(new SelectedColumn("amount", Ontology.INTEGER), null));
		waitFor(() -> mainView.getCurrentView().getActionBar().isActionEnabled(pivotKey));
		SwingUtilities.invokeAndWait(() -> mainView.getCurrentView().getActionBar().performAction(pivotKey));
		ExampleSet grouped = sales.getCurrentExampleSet();
		// The data has two regions, so two rows result. The first region sums 1 + 2 = 3.
		assertEquals(List.of("region", "sum(amount)"), names(grouped));
		assertEquals(2, grouped.size());
		assertEquals(3, grouped.getExample(0).getValue(grouped.getAttributes().get("sum(amount)")), 0);
		// The history holds two steps: the generated column and the pivot.
		assertEquals(2, sales.getAllTransformations().size());
	}

	/** The window: the merge view joins the selected data set with a second one on the key columns chosen. */
	@Test
	void mergeViewJoinsTwoDataSetsInTheWindow() throws Exception {
		MainView mainView = MainView.getSingleton();
		DataPath people = new DataPath("people", Launcher.readCsv(write("names.csv", "name,city\nann,Rome\nbob,Oslo\n")),
				(RepositoryLocation) null);
		DataPath orders = new DataPath("orders", data, (RepositoryLocation) null);
		SwingUtilities.invokeAndWait(() -> {
			show(mainView);
			mainView.addDataPath(people);
			mainView.addDataPath(orders);
			mainView.changeView(MainView.Views.MERGE, orders);
		});
		Container merge = (Container) mainView.getCurrentView().getMainComponent();
		// The join's settings live in the left bar and the preview button lives in the main
		// component, so each part is searched separately.
		Container controls = (Container) mainView.getCurrentView().getLeftBarComponent();
		SwingUtilities.invokeAndWait(() -> {
			// The combo box whose second item is a match element for the people data set selects
			// that set as the other side of the join.
			find(controls, javax.swing.JComboBox.class, box -> box.getItemCount() > 1
					&& box.getItemAt(1) instanceof com.solrevex.extension.modelsimulator.preparation.merge.JoinDataMatchElement
					&& ((com.solrevex.extension.modelsimulator.preparation.merge.JoinDataMatchElement) box.getItemAt(1))
							.getDataPath() == people).setSelectedIndex(1);
			// The join types box is recognized by the class name of its items. The inner type is
			// then chosen by its localized label.
			javax.swing.JComboBox<?> types = find(controls, javax.swing.JComboBox.class, box -> box.getItemCount() > 0
					&& box.getItemAt(0).getClass().getSimpleName().equals("MergeTypes"));
			for (int i = 0; i < types.getItemCount(); i++) {
				if (String.valueOf(types.getItemAt(i)).equals(I18N.getGUILabel("turbo_prep.merge.type.inner"))) {
					types.setSelectedIndex(i);
				}
			}
			// Updating the preview is what enables the commit action waited for below.
			find(merge, javax.swing.AbstractButton.class, button -> button.getAction() != null
					&& I18N.getGUILabel("model_explorer.action.update_preview").equals(button.getAction().getValue(javax.swing.Action.NAME)))
					.doClick();
		});
		String mergeKey = I18N.getGUILabel("turbo_prep.merge.action.commit");
		waitFor(() -> mainView.getCurrentView().getActionBar().isActionEnabled(mergeKey));
		SwingUtilities.invokeAndWait(() -> mainView.getCurrentView().getActionBar().performAction(mergeKey));
		assertEquals(1, orders.getAllTransformations().size());
		ExampleSet joined = orders.getCurrentExampleSet();
		// An inner join keeps only the order rows whose customer matches a name: two of the three.
		assertEquals(2, joined.size());
		assertEquals("Rome", joined.getExample(0).getValueAsString(joined.getAttributes().get("city")));
	}

	/**
	 * Import: a repository entry's data becomes a data set; its process retrieves the entry and runs the steps, and
	 * delivers what the data set shows.
	 */
	@Test
	void repositoryDataIsImportedAndItsProcessRunsTheSteps() throws Exception {
		// Registers a local repository under the temporary folder so that data can be stored and
		// retrieved by location.
		com.solrevex.repository.RepositoryManager.getInstance(null).addRepository(
				new com.solrevex.repository.local.LocalRepository("turboprep", folder.resolve("repo").toFile()));
		RepositoryLocation location = new RepositoryLocation("//turboprep/data/orders");
		com.solrevex.repository.RepositoryManager.getInstance(null).store(data, location, null);
		MainView mainView = MainView.getSingleton();
		// Adding by location loads the data later, so the test waits until the selected data set
		// carries the given name.
		SwingUtilities.invokeAndWait(() -> mainView.addDataPath(location, "stored orders"));
		waitFor(() -> mainView.getDataSetsPanel().getSelectedDataPath() != null
				&& mainView.getDataSetsPanel().getSelectedDataPath().getDataName().equals("stored orders"));
		DataPath stored = mainView.getDataSetsPanel().getSelectedDataPath();
		assertEquals(location.getAbsoluteLocation(), stored.getRepositoryLocation().getAbsoluteLocation());
		assertEquals(3, stored.getCurrentExampleSet().size());

		Operator rename = OperatorService.createOperator(ChangeAttributeName.class);
		rename.setParameter("old_name", "amount");
		rename.setParameter("new_name", "total");
		RenameDataPathOperator step = new RenameDataPathOperator("Rename", rename, "amount", "total");
		// The step is applied first and then recorded together with its result, as a committed
		// step would be.
		stored.addTransformations(List.of(step), step.applyOperator(stored.getCurrentExampleSet()), null);
		ProcessResult process = stored.createProcess();
		// Running the created process must retrieve the entry and repeat the rename, delivering
		// the same columns as the data set shows.
		ExampleSet result = (ExampleSet) process.getProcess().run().getElementAt(0);
		assertEquals(names(stored.getCurrentExampleSet()), names(result));
		// The process carries the step's annotation.
		assertEquals("Rename amount to total", process.getAnnotations().values().iterator().next());
	}

	/**
	 * The window: the charts view draws the selected data set's suggested chart. The chart extension's init refuses,
	 * so the test registers what its initPlugin and initGui would.
	 */
	@Test
	void chartsViewDrawsTheDataSetInTheWindow() throws Exception {
		ChartsTest.registerBehindTheCheck();
		// Without a chart GUI provider registered, the charts view would have nothing to draw
		// with.
		ChartGUIRegistry.INSTANCE.registerChartGUIProvider(HTML5HighChartsChartGUI::new);
		MainView mainView = MainView.getSingleton();
		DataPath orders = new DataPath("orders", data, (RepositoryLocation) null);
		SwingUtilities.invokeAndWait(() -> {
			show(mainView);
			mainView.addDataPath(orders);
			// A null event is enough here: the action opens the charts view for the selected data
			// set.
			new OpenChartsAction().actionPerformed(null);
		});
		ChartDisplayPanel display = find((Container) mainView.getCurrentView().getMainComponent(), ChartDisplayPanel.class, panel -> true);
		Browser browser = ((HTML5HighChartsChartGUI) display.getChartGUI()).getBrowser();
		// The page is built in the browser asynchronously, so the test polls its HTML until the
		// chart call appears.
		waitFor(() -> browser.mainFrame().map(frame -> frame.html()).orElse("").contains("Highcharts.chart("));
		// The HTML is passed as the failure message so that a failing run shows what was rendered.
		assertTrue(browser.mainFrame().get().html().contains("amount"), browser.mainFrame().get().html());
		SwingUtilities.invokeAndWait(() -> mainView.getCurrentView().getActionBar()
				.performAction(I18N.getGUILabel("turbo_prep.charts.action.cancel")));
		// Cancel closes the view, which leaves no current view.
		assertNull(mainView.getCurrentView());
	}

	/**
	 * The window: the auto cleansing wizard of the cleanse view, walked with Next (no target, the proposed low quality
	 * columns, types kept, normalization) and started: the constant column goes, the missing amount is filled and the
	 * amounts normalized. Its action opens it on the init's frame (refused), so the test opens it on the window's.
	 */
	@Test
	void autoCleansingWizardCleansesTheData() throws Exception {
		MainView mainView = MainView.getSingleton();
		// kind holds one value in every row, the second amount is missing and the amounts are 10,
		// 25, 10 and 8.
		DataPath dirty = new DataPath("dirty", Launcher.readCsv(write("dirty.csv",
				"kind,amount,city\na,10,Rome\na,,Oslo\na,25,Rome\na,10,Oslo\na,8,Rome\n")), (RepositoryLocation) null);
		SwingUtilities.invokeAndWait(() -> {
			show(mainView);
			mainView.addDataPath(dirty);
		});
		AbstractTransformationDataPanel cleanse = openView(mainView, MainView.Views.CLEANSE, dirty);
		SwingUtilities.invokeAndWait(() -> {
			AutoCleansingWizard wizard = new AutoCleansingWizard((JFrame) SwingUtilities.getWindowAncestor(mainView),
					(AbstractTransformationControlPanel) cleanse.getLeftBarComponent());
			javax.swing.AbstractButton next = find(wizard.getContentPane(), javax.swing.AbstractButton.class,
					button -> button.getAction() != null && button.getAction().getClass().getSimpleName().equals("NextAction"));
			next.doClick();
			next.doClick();
			find(wizard.getContentPane(), javax.swing.JCheckBox.class, box -> box.getText()
					.equals(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.perform_normalization"))).setSelected(true);
			next.doClick();
			next.doClick();
			find(wizard.getContentPane(), javax.swing.AbstractButton.class, button -> button.getAction() != null
					&& button.getAction().getClass().getSimpleName().equals("StartAutoCleanseAction")).doClick();
		});
		// The wizard's run gives three transformations: the removal of the constant column, the
		// filling of the missing amount and the normalization.
		waitFor(() -> cleanse.getAllTransformations().size() == 3);
		ExampleSet cleansed = cleanse.getCurrentExampleSet();
		assertEquals(List.of("amount", "city"), names(cleansed));
		com.solrevex.example.Attribute amount = cleansed.getAttributes().get("amount");
		// After filling, no amount is unknown, and after normalization their average is 0.
		assertEquals(0, cleansed.getStatistics(amount, "unknown"), 0);
		assertEquals(0, cleansed.getStatistics(amount, "average"), 1e-9);
	}

	/**
	 * The column details, as the data tables open them (on the init's frame, refused; here on a frame of the test):
	 * Next moves from the first column on to the amounts, whose statistics show.
	 */
	@Test
	void columnInfoDialogShowsTheNextColumnsStatistics() throws Exception {
		// The dialog steps through this list model. Index 0 opens it on the customer column.
		javax.swing.DefaultListModel<SelectedColumn> columns = new javax.swing.DefaultListModel<>();
		columns.addElement(new SelectedColumn("customer", Ontology.NOMINAL));
		columns.addElement(new SelectedColumn("amount", Ontology.INTEGER));
		List<String> shown = new LinkedList<>();
		SwingUtilities.invokeAndWait(() -> {
			ColumnInfoDialog dialog = new ColumnInfoDialog(new JFrame(), new PreparationStatistics(data),
					new com.solrevex.extension.modelsimulator.preparation.columndrag.ListModelAttributeNameProvider(columns), 0);
			find(dialog.getContentPane(), javax.swing.AbstractButton.class, button -> button.getAction() != null
					&& button.getAction().getClass().getSimpleName().equals("NextAction")).doClick();
			javax.swing.JTable statistics = find(dialog.getContentPane(), javax.swing.JTable.class,
					table -> table.getClass().getSimpleName().equals("StatisticsTable"));
			for (int row = 0; row < statistics.getRowCount(); row++) {
				// Rendering each value cell through the table's own renderer gives the text the
				// dialog displays.
				java.awt.Component cell = statistics.prepareRenderer(statistics.getCellRenderer(row, 1), row, 1);
				shown.add(((javax.swing.JLabel) cell).getText());
			}
			dialog.dispose();
		});
		// For the amounts 7, 10 and 25: a minimum of 7, a maximum of 25 and an average of 42 / 3 =
		// 14.
		assertTrue(shown.containsAll(List.of("7", "25", "14")), shown.toString());
	}

	/** Shows Turbo Prep's panel in a window of its own, as the perspective docks it, unless it shows already. */
	private static void show(MainView mainView) {
		// isShowing is true only when the view is in a displayed window, so repeated calls reuse
		// the first frame.
		if (!mainView.isShowing()) {
			JFrame frame = new JFrame("Turbo Prep");
			frame.add(new DataPreparationPanel());
			frame.setSize(1200, 800);
			frame.setVisible(true);
		}
	}

	/**
	 * Returns the first match in depth-first order. If nothing matches, orElseThrow fails the test
	 * with NoSuchElementException.
	 */
	private static <T> T find(Container container, Class<T> type, java.util.function.Predicate<T> test) {
		List<T> found = new LinkedList<>();
		collect(container, type, found);
		return found.stream().filter(test).findFirst().orElseThrow();
	}

	/**
	 * Visits every child before its own children. Only the container's own window is walked, so
	 * dialogs and popups must be searched on their own content panes.
	 */
	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (java.awt.Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				collect((Container) component, type, found);
			}
		}
	}

	/**
	 * Only works for views that are transformation data panels, such as transform and cleanse,
	 * because the current view is cast to that type.
	 */
	private static AbstractTransformationDataPanel openView(MainView mainView, MainView.Views view, DataPath dataPath)
			throws Exception {
		SwingUtilities.invokeAndWait(() -> mainView.changeView(view, dataPath));
		AbstractTransformationDataPanel panel = (AbstractTransformationDataPanel) mainView.getCurrentView();
		// the data is shown once the view's actions are on
		waitFor(() -> panel.getActionBar().isActionEnabled(I18N.getGUILabel("turbo_prep.transformation.action.cancel")));
		return panel;
	}

	/** Sets the transformation up for the column as activating it does, then applies what it builds. */
	private static void apply(AbstractTransformationDataPanel panel, String key, SelectedColumn column) throws Exception {
		// The transformation is looked up by its localized name. The last match wins, and if none
		// matches, chosen stays null and the call below fails.
		AbstractTransformationControlPanel controls = (AbstractTransformationControlPanel) panel.getLeftBarComponent();
		Transformation transformation = null;
		for (TransformationListEntry entry : controls.getTransformationList()) {
			if (entry.getTransformation().getName().equals(I18N.getGUILabel(key))) {
				transformation = entry.getTransformation();
			}
		}
		// The lambda needs an effectively final copy of the loop's result.
		Transformation chosen = transformation;
		// Counting the steps before applying lets the wait tell when the new step has been added.
		int before = panel.getAllTransformations().size();
		SwingUtilities.invokeAndWait(() -> {
			try {
				List<SelectedColumn> columns = List.of(column);
				// The parameter panel is set up for the column before getOperator, which builds
				// the operator for that column as the view would when it is activated.
				chosen.updateParameterPanel(columns, panel.getCurrentExampleSet(), panel.getCurrentStatistics());
				panel.applyOperatorToExampleSet(
						chosen.getOperator(columns, panel.getCurrentExampleSet(), panel.getCurrentStatistics()), null, null);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so failures are wrapped; invokeAndWait
				// then passes them on and the test fails.
				throw new IllegalStateException(e);
			}
		});
		// the step is shown once undoing it is offered
		waitFor(() -> panel.getAllTransformations().size() > before
				&& panel.getActionBar().isActionEnabled(com.solrevex.extension.modelsimulator.preparation.actions.UndoAction.UNDO_ACTION_KEY));
	}

	/** Waits until the condition holds and the event queue has run what was queued by then. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for at most 20 seconds. The assertion after the loop fails the test if
		// the condition never held.
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
		// The first empty task runs after everything queued so far, and the second runs after
		// anything those tasks queued in turn.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}
}
