/*
 * Runs the main window's data quality checks on a small stored CSV and checks the data that the
 * chosen fixes produce. `open()` stores the data in a local repository named dq and opens the
 * window. Each test then gets the panel's bridge object, runs the checks and picks one fix per
 * issue. The process the bridge builds is copied out of the main frame as XML and run on its own,
 * so the assertions look at mended rows. The static directory, repository and frame are shared by
 * every test and released once in `close()`.
 */
package com.solrevex.extension.datastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;
import com.solrevex.Process;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.datastructure.dataquality.middleware.DataQualityManager;
import com.solrevex.extension.datastructure.dataquality.middleware.DataQualityPanel;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.teamdev.jxbrowser.view.swing.BrowserView;

/** The data quality panel of the main window, driven through its bridge as its page would. */
class DataQualityTest {

	/**
	 * Because the field is static, JUnit makes one directory for the whole class, and both the
	 * repository folder and the CSV files live under it.
	 */
	@TempDir
	static File dir;

	private static MainFrame frame;
	private static LocalRepository repository;

	@BeforeAll
	static void open() throws Exception {
		// The name dq is what every location such as //dq/people resolves against.
		repository = new LocalRepository("dq", new File(dir, "repository"));
		RepositoryManager.getInstance(null).addRepository(repository);
		File csv = new File(dir, "people.csv");
		// There are ten rows: value is mostly 10 to 12, with 100 as the outlier and one empty
		// field as the missing value, and city holds Berlin, Bonn and one Berlyn for the
		// similar-values check.
		Files.writeString(csv.toPath(), "value,city\n10,Berlin\n11,Berlin\n12,Bonn\n11,Berlin\n10,Bonn\n12,Berlin\n"
				+ "11,Bonn\n100,Berlin\n,Bonn\n10,Berlyn\n");
		repository.getRootFolder().createIOObjectEntry("people", Launcher.readCsv(csv), null, null);
		// The window opens only after the entry exists, because the panel's bridge is pointed at
		// it later.
		frame = Launcher.openMainWindow();
	}

	@AfterAll
	static void close() throws Exception {
		// The frame is disposed on the event thread, and the call waits for that before the
		// repository is unregistered.
		SwingUtilities.invokeAndWait(frame::dispose);
		RepositoryManager.getInstance(null).removeRepository(repository);
	}

	@Test
	void checksFindIssuesAndTheFixProcessMendsTheData() throws Exception {
		DataQualityManager manager = manager();
		// The checks must run before results can be listed or fixes selected on this manager.
		manager.checkDataSet();

		List<String> keys = new ArrayList<>();
		// The results come back as a JSON object whose array check_result_keys holds one key per
		// issue, made of the column name and the check.
		JsonParser.parseString(manager.getAllCheckResults()).getAsJsonObject().getAsJsonArray("check_result_keys")
				.forEach(key -> keys.add(key.getAsString()));
		assertTrue(keys.containsAll(List.of("value_missing_values_check", "value_tukey_test_outlier_check",
				"city_similar_values_nominal")), keys.toString());
		assertEquals("Missing Values", JsonParser.parseString(manager.getResultInfos("value_missing_values_check"))
				.getAsJsonObject().get("name").getAsString());

		// With FILTER_EXAMPLES as the outlier fix, the row holding 100 is dropped, so ten rows
		// become nine.
		List<String> rows = fixedRows(manager, "FILTER_EXAMPLES");
		// the outlier row is gone, the missing value is the average, Berlyn is Berlin
		assertEquals(9, rows.size());
		assertTrue(rows.stream().noneMatch(row -> row.startsWith("100") || row.startsWith("?")), rows.toString());
		assertTrue(rows.stream().noneMatch(row -> row.endsWith("Berlyn")), rows.toString());
	}

	@Test
	void testOperatorPicksAFixPerIssueAndRunsThem() throws Exception {
		Process process = new Process();
		Operator fixes = OperatorService.createOperator("data_structure:data_quality_test");
		fixes.setParameter("repository_entry", "//dq/people");
		// A local random seed keeps the operator's picks the same from run to run.
		fixes.setParameter("use_local_random_seed", "true");
		process.getRootOperator().getSubprocess(0).addOperator(fixes);
		// The two ports go to process results 1 and 2, which come back as elements 0 and 1 of the
		// container.
		fixes.getOutputPorts().getPortByName("issues").connectTo(process.getRootOperator().getProcessResult(1));
		fixes.getOutputPorts().getPortByName("fixed data").connectTo(process.getRootOperator().getProcessResult(2));
		IOContainer results = process.run(new IOContainer());

		ExampleSet issues = (ExampleSet) results.getElementAt(0);
		List<String> keys = new ArrayList<>();
		issues.forEach(example -> keys.add(example.getValueAsString(issues.getAttributes().get("Key"))));
		assertTrue(keys.contains("value_missing_values_check"), keys.toString());
		ExampleSet fixed = (ExampleSet) results.getElementAt(1);
		// The source has ten rows and a fix may drop some, so only the bounds are checked.
		assertTrue(fixed.size() > 0 && fixed.size() <= 10);
	}

	@Test
	void outliersReplacedByTheMeanThroughGeneratedAttributes() throws Exception {
		DataQualityManager manager = manager();
		manager.checkDataSet();
		// REPLACE_VALUES keeps every row and overwrites the outlier with the mean.
		List<String> rows = fixedRows(manager, "REPLACE_VALUES");
		assertEquals(10, rows.size());
		// The eighth row held 100; the mean of the nine present values is 187 / 9 = 20.777…, with
		// the outlier itself included.
		assertTrue(rows.get(7).startsWith("20.77"), rows.toString());
	}

	@Test
	void valuesWithLettersBeyondBasicLatinAreCheckedToo() throws Exception {
		File csv = new File(dir, "places.csv");
		Files.writeString(csv.toPath(), "city\nKöln\nBerlin\nKöln\nBerlyn\nBerlin\n");
		repository.getRootFolder().createIOObjectEntry("places", Launcher.readCsv(csv), null, null);
		// This manager is built directly, without the panel or its page, on a second entry with
		// non-ASCII text.
		DataQualityManager manager = new DataQualityManager(Logger.getGlobal());
		manager.setDataSetLocation("//dq/places");
		manager.checkDataSet();
		// Köln has no phonetic code; Berlyn and Berlin are still found alike
		assertTrue(manager.getCheckResults().containsKey("city_similar_values_nominal"), manager.getCheckResults().keySet().toString());
	}

	/** The bridge of the window's data quality panel, as its page reaches it, on the stored data. */
	private static DataQualityManager manager() throws Exception {
		// the panel is registered, then its page loaded, on the event thread
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
		// The dockable is looked up by its key, so the cast holds only if that key names the data
		// quality panel.
		DataQualityPanel panel = (DataQualityPanel) frame.getDockable("data_quality_panel");
		// The page's window.caller is the Java object the page calls, so the test works on the
		// same instance the page uses.
		DataQualityManager manager = WindowDriver.find(panel, BrowserView.class).getBrowser().mainFrame().orElseThrow()
				.executeJavaScript("window.caller");
		// Every call sets the location again, because the panel and its manager are shared across
		// tests.
		manager.setDataSetLocation("//dq/people");
		return manager;
	}

	/**
	 * Selects one fix for each of the three issues, builds the fix process, runs a copy of it and
	 * returns each row as the value and the city joined by a space.
	 */
	private static List<String> fixedRows(DataQualityManager manager, String outlierFix) throws Exception {
		manager.setSelectedFix("value_missing_values_check", "REPLACE_MISSINGS");
		manager.setSelectedFix("value_tukey_test_outlier_check", outlierFix);
		manager.setSelectedFix("city_similar_values_nominal", "REPLACE_VALUES_NOMINAL");
		// The process is created on the event thread; `Runnable` cannot throw checked exceptions,
		// so they are wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try {
				manager.createProcess();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Rebuilding from XML runs a separate `Process`, so running it leaves the frame's own
		// process untouched.
		Process process = new Process(frame.getProcess().toXML());
		ExampleSet fixed = (ExampleSet) process.run(new IOContainer()).getElementAt(0);

		Attribute value = fixed.getAttributes().get("value");
		Attribute city = fixed.getAttributes().get("city");
		List<String> rows = new ArrayList<>();
		// A missing value prints as ?, which is what the filter assertion looks for at the start
		// of a row.
		fixed.forEach(example -> rows.add(example.getValueAsString(value) + " " + example.getValueAsString(city)));
		return rows;
	}
}
