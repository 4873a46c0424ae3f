/*
 * Takes stored tables through the five decision-tree steps without a wizard window, calling each
 * controller's enter and leave actions by hand and reading what they leave in a shared
 * DecisionTreeConfiguration. Setup stores the fourteen-row weather CSV in a fresh repository
 * folder and starts the engine bridge on a free port; teardown shuts the bridge down and closes
 * the window. steps builds the five steps with a callback that records messages and never
 * advances, so each test sets the order itself. The main test loads, splits, grows and exports a
 * tree through the page's bridge object, checks the stored model's predictions row by row and
 * frees the workspace; the smaller tests each pin one rule of a single step or of the split report
 * panel.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.clients.KSEngineClients;
import com.altair.ks_engine.dto.ColumnCardinality;
import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.altair.ks_engine.util.KSEngineTools;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.GrowSettingsStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.GrowSettingsStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.LoadDataStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.LoadDataStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.ModelSettingsStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.ModelSettingsStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.SelectModelAndTargetStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.SelectModelAndTargetStepController;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.ExportDialog;
import com.solrevex.extension.interactivity.gui.wizard.components.SplitReportPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.StepLeaveException;
import com.solrevex.extension.modeling.predictive.trees.advanced.AdvancedDecisionTreeModel;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.settings.Settings;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.belt.BeltConversionTools;

/**
 * A hand-made table through the five steps of the interactive analysis, behind the refused inits: the test starts the
 * engine as the provider's initPlugin would and joins the steps as the wizard does.
 */
class InteractiveAnalysisTest {

	/**
	 * Fourteen rows: outlook has 3 values, wind and play 2 each, temperature 12 distinct numbers
	 * (72 and 75 appear twice), which are the cardinalities the main test expects.
	 */
	private static final String CSV = "outlook,temperature,wind,play\n" + "sunny,85,false,no\n" + "sunny,80,true,no\n"
			+ "overcast,83,false,yes\n" + "rain,70,false,yes\n" + "rain,68,false,yes\n" + "rain,65,true,no\n"
			+ "overcast,64,true,yes\n" + "sunny,72,false,no\n" + "sunny,69,false,yes\n" + "rain,75,false,yes\n"
			+ "sunny,75,true,yes\n" + "overcast,72,true,yes\n" + "overcast,81,false,yes\n" + "rain,71,true,no\n";

	private static File folder;
	private static com.solrevex.gui.MainFrame frame;
	/**
	 * Every message the steps report, as type and text; shared by all tests and never cleared.
	 */
	private static final List<String> messages = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		folder = WindowDriver.newRepositoryFolder("IA");
		frame = Launcher.openMainWindow();
		File csv = new File(folder, "weather.csv");
		// Creating the File object only names a path, so making the folder here is still before
		// the CSV is written.
		folder.mkdirs();
		Files.writeString(csv.toPath(), CSV);
		((LocalRepository) RepositoryManager.getInstance(null).getRepository(folder.getName()))
				.store(Launcher.readCsv(csv), "/data/weather");
		// what the provider's initPlugin does (its port search: the first free port of 5479-5498)
		Settings.setSetting("altair-library", "ks-engine-workspace-location",
				DirectoryService.resolveInternalCacheDir("ks-workspace").toAbsolutePath().toString());
		Settings.setSetting("altair-library", "ks-engine-host", "localhost");
		// Twenty ports from 5479, that is 5479 to 5498.
		Settings.setSetting("altair-library", "ks-engine-port",
				String.valueOf(KSEngineTools.findFreePort("localhost", 5479, 20, 0)));
		KSEngineBridge.INSTANCE.initialize();
	}

	@AfterAll
	static void stop() throws Exception {
		KSEngineBridge.INSTANCE.shutdown();
		WindowDriver.close(frame, folder);
	}

	/** The steps as the interactive analysis init registers them. */
	private static List<InteractiveWizardFrontendStep> steps(DecisionTreeConfiguration config) throws Exception {
		// In wizard order: load, target, model settings, grow settings, results; list index is the
		// step index the tests use.
		List<Supplier<InteractiveWizardFrontendStep>> suppliers = List.of(
				() -> new LoadDataStep(new LoadDataStepController()),
				() -> new SelectModelAndTargetStep(new SelectModelAndTargetStepController()),
				() -> new ModelSettingsStep(new ModelSettingsStepController()),
				() -> new GrowSettingsStep(new GrowSettingsStepController()),
				() -> new ResultsStep(new ResultsStepController()));
		// No stepper buttons exist and it never advances, so each test calls enter and leave
		// itself; messages are only recorded.
		InteractiveWizardCallback callback = new InteractiveWizardCallback() {

			@Override
			public void updateStepperButtons() {
				// no buttons here
			}

			@Override
			public void showMessage(InteractiveWizardPanel.MessageType type, Supplier<String> text) {
				// A null text supplier is skipped rather than recorded.
				if (text != null) {
					messages.add(type + " " + text.get());
				}
			}

			@Override
			public void advanceToNextStep() {
				// the test moves on itself
			}
		};
		// as the wizard panel joins them
		return SwingTools.invokeAndWaitWithResult(() -> suppliers.stream().map(Supplier::get).peek(step -> {
			// Each step gets the shared configuration before initGUI and the callback after it;
			// toList forces the lazy peek, and all of it runs on the event thread.
			step.getController().withConfiguration(config);
			step.initGUI();
			step.getController().registerWizardCallbacks(callback);
		}).toList());
	}

	@Test
	void aTableThroughTheFiveStepsGivesATreeThatPredictsAsItSays() throws Exception {
		DecisionTreeConfiguration config = new DecisionTreeConfiguration();
		List<InteractiveWizardFrontendStep> steps = steps(config);
		List<InteractiveWizardStepController> controllers = steps.stream().map(InteractiveWizardFrontendStep::getController)
				.toList();

		// load data: the table goes to a workspace and its columns are counted; the licence units are refused
		controllers.get(0).performStepEnterAction(StepDirection.START);
		config.setDataOrigin("//" + folder.getName() + "/data/weather");
		// Leaving fails on licence units, yet the loading is already done: data name, recent entry
		// and cardinalities are all set, as the asserts below show.
		StepLeaveException refused = assertThrows(StepLeaveException.class,
				() -> controllers.get(0).performStepLeaveAction(StepDirection.FORWARDS));
		assertTrue(refused.getMessage().startsWith("Not enough licence units"), refused.getMessage());
		assertEquals("weather", config.getDataName());
		assertEquals("//" + folder.getName() + "/data/weather", com.solrevex.repository.recent.RecentDataManager.INSTANCE
				.getRecentDataEntries(1).get(0).getAbsoluteRepositoryPath());
		Map<String, Integer> cardinalities = new java.util.HashMap<>();
		for (ColumnCardinality column : config.getCardinalityForColumns()) {
			cardinalities.put(column.getColumnName(), column.getCardinality());
		}
		assertEquals(Map.of("outlook", 3, "temperature", 12, "wind", 2, "play", 2), cardinalities);

		// target
		config.setTargetColumn("play");
		controllers.get(1).performStepEnterAction(StepDirection.FORWARDS);
		assertTrue(controllers.get(1).canLeave(StepDirection.FORWARDS));
		controllers.get(1).performStepLeaveAction(StepDirection.FORWARDS);

		// model settings: the split report lists the columns, outlook first
		controllers.get(2).performStepEnterAction(StepDirection.FORWARDS);
		// The report is built in the background; the test waits until it exists and the step
		// allows leaving.
		WindowDriver.waitFor(() -> config.getSplitReport() != null && controllers.get(2).canLeave(StepDirection.FORWARDS),
				"the split report");
		KSSplitReport report = config.getSplitReport();
		// outlook ranks 1.0, first among the columns.
		assertEquals(1.0, report.getCalculatedRankForColumn("outlook"));
		assertFalse(report.isColumnUnknown("temperature"));
		assertFalse(report.isColumnUnknown("wind"));
		SplitReportPanel reportPanel = WindowDriver.find(steps.get(2).getMainPanel(), SplitReportPanel.class);
		javax.swing.JTable reportTable = WindowDriver.find(reportPanel, javax.swing.JTable.class);
		List<Object> listed = new ArrayList<>();
		// All cells are gathered, so the check does not depend on which column holds the names.
		for (int row = 0; row < reportTable.getRowCount(); row++) {
			for (int column = 0; column < reportTable.getColumnCount(); column++) {
				listed.add(reportTable.getValueAt(row, column));
			}
		}
		assertTrue(listed.containsAll(List.of("outlook", "temperature", "wind")), listed.toString());
		controllers.get(2).performStepLeaveAction(StepDirection.FORWARDS);

		// grow settings (no automatic growing), then the results: the root alone
		controllers.get(3).performStepEnterAction(StepDirection.FORWARDS);
		controllers.get(3).performStepLeaveAction(StepDirection.FORWARDS);
		controllers.get(4).performStepEnterAction(StepDirection.FORWARDS);
		InteractiveDecisionTreePanel treePanel = WindowDriver.find(steps.get(4).getMainPanel(),
				InteractiveDecisionTreePanel.class);
		// The page's window.rm_idt_api is the Java AdapterDecisionTree object, so the test calls
		// the very methods the page calls.
		AdapterDecisionTree bridge = (AdapterDecisionTree) treePanel.getBrowserSupplier().get().mainFrame().orElseThrow()
				.executeJavaScript("window.rm_idt_api");
		assertTrue(treePanel.getBrowserSupplier().get().mainFrame().orElseThrow().html().contains("rm_idt_api.getData()"));
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.readTree(bridge.getData());
		// The root holds all 14 rows and is still a leaf.
		assertEquals(14, root.path("rootNode").path("total").asInt());
		assertTrue(root.path("rootNode").path("leafNode").asBoolean());

		// a split set through the bridge: the best one, outlook, with a branch per value
		AdapterSplit best = bridge.getAvailableSplits("x").get(0);
		assertEquals("outlook", best.columnName);
		JsonNode split = mapper.readTree(bridge.setSplit("x", best.columnID));
		assertEquals(3, split.path("children").size());
		assertEquals("outlook", split.path("rootNode").path("nodeFooter").get(0).asText());
		List<String> headers = new ArrayList<>();
		split.path("children").forEach(child -> headers.add(child.path("nodeHeader").get(0).asText()));
		// Children come in value order, so x.0 is overcast, x.1 rain and x.2 sunny in the calls
		// below.
		assertEquals(List.of("overcast", "rain", "sunny"), headers);

		// auto grow of the rain branch (the dialog confirmed): wind splits it
		Thread confirm = new Thread(() -> {
			try {
				JDialog[] dialog = new JDialog[1];
				WindowDriver.waitFor(() -> {
					for (java.awt.Window w : java.awt.Window.getWindows()) {
						if (w instanceof JDialog d && d.isShowing() && d.isModal()) {
							dialog[0] = d;
						}
					}
					return dialog[0] != null;
				}, "the auto grow dialog");
				SwingUtilities.invokeLater(() -> WindowDriver.find(dialog[0].getContentPane(), JButton.class).doClick());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		confirm.start();
		// Blocks the event-thread call until confirmed; join then waits for the confirming thread
		// to finish.
		JsonNode grown = mapper.readTree(SwingTools.invokeAndWaitWithResult(() -> bridge.autoGrowTree("x.1", false)));
		confirm.join();
		// The rain node is grown by a wind split, named in its footer.
		assertEquals("wind", grown.path("rootNode").path("nodeFooter").get(0).asText());

		// the export, stored through the export dialog as the wizard's Export opens it, read back predicts each row as the tree says
		String stored = "//" + folder.getName() + "/models/weather tree";
		ExportDialog[] export = new ExportDialog[1];
		// Built on the event thread with the configuration's exporter and name, as the wizard's
		// Export opens it.
		SwingUtilities.invokeAndWait(() -> export[0] = new ExportDialog(ApplicationFrame.getApplicationFrame(), config.getExporter(), config.getName(), null));
		// Queued because showing a modal dialog would block this call.
		SwingUtilities.invokeLater(() -> export[0].setVisible(true));
		WindowDriver.waitFor(export[0]::isShowing, "the export dialog");
		SwingUtilities.invokeAndWait(() -> {
			WindowDriver.find(export[0].getContentPane(), javax.swing.JTextField.class).setText(stored);
			WindowDriver.button(export[0].getContentPane(), "NEXT").doClick();
		});
		// CLOSE showing marks the store as done.
		WindowDriver.waitFor(() -> WindowDriver.button(export[0].getContentPane(), "CLOSE").isShowing(), "the export done");
		SwingUtilities.invokeAndWait(export[0]::dispose);
		AdvancedDecisionTreeModel model = (AdvancedDecisionTreeModel) ((IOObjectEntry) new RepositoryLocation(stored).locateData())
				.retrieveData();
		Table data = new IOTable(config.getDataTable()).getTable();
		Table predicted = model.apply(new IOTable(data), null).getTable();
		Column prediction = predicted.column("prediction(play)");
		for (int row = 0; row < data.height(); row++) {
			String outlook = String.valueOf(data.column("outlook").getObject(row));
			String wind = String.valueOf(data.column("wind").getObject(row));
			// Expected rule: sunny gives no, rain with wind true gives no, the rest yes. Row 8
			// (sunny, 69, false, yes) expects no, since the unsplit sunny leaf holds 3 no against
			// 2 yes; row 5 (rain, 65, true, no) expects no through the wind split.
			String expected = outlook.equals("sunny") ? "no" : outlook.equals("rain") && wind.equals("true") ? "no" : "yes";
			assertEquals(expected, String.valueOf(prediction.getObject(row)), "row " + row);
		}

		// the best split found for the sunny branch; its split report in a dialog of its own
		JsonNode found = mapper.readTree(bridge.findSplit("x.2"));
		assertFalse(found.path("rootNode").path("leafNode").asBoolean());
		// Opens a dialog of its own holding a SplitReportPanel, found by polling the windows.
		bridge.showSplitReport("x.2");
		WindowDriver.waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing()
				&& w instanceof JDialog d && WindowDriver.find(d.getContentPane(), SplitReportPanel.class) != null), "the split report");

		// children removed again; the workspace is freed with the results
		JsonNode pruned = mapper.readTree(bridge.removeChildNodes("x.1"));
		assertTrue(pruned.path("rootNode").path("leafNode").asBoolean());
		// Freeing the results step drops the workspace: it no longer exists, and model queries
		// against it throw.
		controllers.get(4).freeResources();
		assertFalse(KSEngineClients.newWorkspacesClient().doesWorkspaceExist(config.getWorkspaceName()));
		assertThrows(KSEngineWorkspaceException.class, () -> KSEngineClients.newModelClient(config.getWorkspaceName())
				.getActiveModelColumns(config.getModelName()));
		assertNotNull(messages);
	}

	@Test
	void aReportAskedForAgainWhileTheFirstIsCalculatedListsEachColumnOnce() throws Exception {
		Table weather = BeltConversionTools.asIOTableOrNull(Launcher.readCsv(new File(folder, "weather.csv")), null).getTable();
		// A report ranking the three columns 1.0, 2.0 and 3.0.
		KSSplitReport report = new KSSplitReport(List.of(), Map.of("outlook", 1.0, "temperature", 2.0, "wind", 3.0), Map.of(),
				Map.of(), "information");
		SplitReportPanel panel = SwingTools.invokeAndWaitWithResult(() -> new SplitReportPanel(() -> {
		}, true));
		javax.swing.JTable table = WindowDriver.find(panel, javax.swing.JTable.class);
		// Both updates run in one event-thread task, so the second is asked for while the first is
		// still being calculated.
		SwingUtilities.invokeAndWait(() -> {
			panel.updateTable(weather, report, "play");
			panel.updateTable(weather, report, "play");
		});
		// Once 3 rows appear, half a second and an empty event-thread task let any late update
		// land before the count must be exactly 3.
		WindowDriver.waitFor(() -> table.getModel().getRowCount() >= 3, "the report's rows");
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(3, table.getModel().getRowCount());
	}

	@Test
	void aColumnNameTheEngineRefusesStopsTheDataStep() throws Exception {
		File csv = new File(folder, "quoted.csv");
		// The header it's holds an apostrophe, which the data step must refuse with a message
		// naming column and character.
		Files.writeString(csv.toPath(), "it's,play\n1,yes\n2,no\n");
		((LocalRepository) RepositoryManager.getInstance(null).getRepository(folder.getName()))
				.store(Launcher.readCsv(csv), "/data/quoted");
		DecisionTreeConfiguration config = new DecisionTreeConfiguration();
		InteractiveWizardStepController load = steps(config).get(0).getController();
		load.performStepEnterAction(StepDirection.START);
		config.setDataOrigin("//" + folder.getName() + "/data/quoted");
		StepLeaveException refused = assertThrows(StepLeaveException.class,
				() -> load.performStepLeaveAction(StepDirection.FORWARDS));
		assertEquals("The column it's holds the character ', which the tree engine does not allow.", refused.getMessage());
		// A refused load keeps no cardinalities.
		assertEquals(null, config.getCardinalityForColumns());
	}

	@Test
	void theExportKeepsTheRolesOfColumnsOtherThanTheLabel() throws Exception {
		// the table's label (wind) is not the chosen target (play), and its day column is an id
		Table weather = BeltConversionTools.asIOTableOrNull(Launcher.readCsv(new File(folder, "weather.csv")), null).getTable();
		// Adds a day id column numbered 1 to 14 and marks wind as label, while play is chosen as
		// target below.
		Table withRoles = Builders.newTableBuilder(weather).addInt53Bit("day", i -> i + 1).addMetaData("day", ColumnRole.ID)
				.addMetaData("wind", ColumnRole.LABEL).build(new SequentialContext());
		((LocalRepository) RepositoryManager.getInstance(null).getRepository(folder.getName())).store(new IOTable(withRoles),
				"/data/weather with roles");
		DecisionTreeConfiguration config = new DecisionTreeConfiguration();
		List<InteractiveWizardStepController> controllers = steps(config).stream().map(InteractiveWizardFrontendStep::getController)
				.toList();
		controllers.get(0).performStepEnterAction(StepDirection.START);
		config.setDataOrigin("//" + folder.getName() + "/data/weather with roles");
		// Refused for licence units as in the main test, with the data still loaded.
		assertThrows(StepLeaveException.class, () -> controllers.get(0).performStepLeaveAction(StepDirection.FORWARDS));
		config.setTargetColumn("play");
		controllers.get(1).performStepEnterAction(StepDirection.FORWARDS);
		controllers.get(1).performStepLeaveAction(StepDirection.FORWARDS);
		controllers.get(2).performStepEnterAction(StepDirection.FORWARDS);
		WindowDriver.waitFor(() -> config.getSplitReport() != null && controllers.get(2).canLeave(StepDirection.FORWARDS),
				"the split report");
		controllers.get(2).performStepLeaveAction(StepDirection.FORWARDS);
		controllers.get(3).performStepEnterAction(StepDirection.FORWARDS);
		controllers.get(3).performStepLeaveAction(StepDirection.FORWARDS);
		controllers.get(4).performStepEnterAction(StepDirection.FORWARDS);
		// The exporter is called directly; its model's training header carries the column roles.
		Table header = ((AdvancedDecisionTreeModel) config.getExporter().call()).getTrainingHeader().getTable();
		// Freed before the asserts, so a failing assert does not leave the workspace behind.
		controllers.get(4).freeResources();
		// play became the label, wind lost its label role, day kept its id role.
		assertEquals(ColumnRole.LABEL, header.getFirstMetaData("play", ColumnRole.class));
		assertEquals(null, header.getFirstMetaData("wind", ColumnRole.class));
		assertEquals(ColumnRole.ID, header.getFirstMetaData("day", ColumnRole.class));
	}

	@Test
	void anEntryGoneSinceItWasChosenIsAStepError() throws Exception {
		DecisionTreeConfiguration config = new DecisionTreeConfiguration();
		InteractiveWizardStepController load = steps(config).get(0).getController();
		load.performStepEnterAction(StepDirection.START);
		// No entry exists at this path, so leaving must fail as a step error.
		config.setDataOrigin("//" + folder.getName() + "/data/moved away");
		assertThrows(StepLeaveException.class, () -> load.performStepLeaveAction(StepDirection.FORWARDS));
	}

	@Test
	void theFilterThresholdsKeepTheirWholePercent() throws Exception {
		// 29 % typed earlier: 0.29 * 100 is just below 29
		DecisionTreeConfiguration config = new DecisionTreeConfiguration();
		// With 0.29 stored, leaving the model step must write back 0.29, not 0.28 from truncating
		// 28.999.
		config.setContinuousFilterThreshold(0.29);
		config.setDiscreteFilterThreshold(0.29);
		steps(config).get(2).getController().performStepLeaveAction(StepDirection.BACKWARDS);
		assertEquals(0.29, config.getContinuousFilterThreshold());
		assertEquals(0.29, config.getDiscreteFilterThreshold());
	}
}
