package com.solrevex.extension.modelsimulator.modelwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.solrevex.extension.window.WindowDriver.findAll;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.DataRendererActionComponents;
import com.solrevex.extension.modelsimulator.export.ExportDialog;
import com.solrevex.extension.modelsimulator.export.ExportTypePanel;
import com.solrevex.extension.modelsimulator.export.ExportTypePanel.ExportTypes;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.ModelSelectionStep;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.NominalRemovalSwitch;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.SimpleModelSwitch;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.actions.ModelAction;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.extension.modelsimulator.ui.CostMatrixDialog;
import com.solrevex.extension.modelsimulator.ui.CostMatrixTable;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.modelwizard.results.AutoModelResults;
import com.solrevex.extension.modelsimulator.modelwizard.results.ResultPersistence;
import com.solrevex.extension.modelsimulator.modelwizard.results.WizardResultsPanel;
import com.solrevex.gui.ResultDisplay;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ExtendedJTableSorterModel;
import com.solrevex.gui.processeditor.results.ResultTabActionRegistry;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.viewer.DataViewerTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.I18N;

/**
 * Auto Model under Xvfb on a small CSV made here: the refusing licence shows the restriction step; behind that gate
 * (the test makes the process model that the wizard's steps would) the data and outlier runs show their views (and the
 * outlier process opens in the design view), a
 * two-class run stops at the simulator operator's refusal (its correlations and weights show), as do the runs of the naive Bayes, gradient boosted
 * trees and deep learning templates, the k-means and x-means runs show their data, tree and (behind the
 * licence) its cluster views, stored results load again from their folder and show in the result area, and a data
 * tab offers Turbo Prep and Auto Model.
 */
class AutoModelWizardTest {

	/** Two groups of eight points and one point far from both. */
	private static final String CSV = "x,y,kind\n1.0,1.0,no\n1.1,1.0,no\n1.2,1.0,no\n1.3,1.0,no\n1.0,1.1,no\n1.1,1.1,no\n1.2,1.1,no\n1.3,1.1,no\n9.0,9.0,yes\n9.1,9.0,yes\n9.2,9.0,yes\n9.3,9.0,yes\n9.0,9.1,yes\n9.1,9.1,yes\n9.2,9.1,yes\n9.3,9.1,yes\n30,-5,yes\n";

	private static RepositoryLocation data;
	private static ExampleSet exampleSet;

	@BeforeAll
	static void repository() throws Exception {
		Launcher.openMainWindow();
		Path dir = Files.createTempDirectory(Path.of("target"), "automodel");
		Path csv = dir.resolve("points.csv");
		Files.writeString(csv, CSV);
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("automodel", dir.resolve("repo").toFile()));
		exampleSet = Launcher.readCsv(csv.toFile());
		data = new RepositoryLocation("//automodel/data/points");
		RepositoryManager.getInstance(null).store(exampleSet, data, null);
	}

	private static ModelWizardProcessModel processModel(TaskPanel.TaskType task, ModelType modelType, Map<String, String> parameters) {
		ModelWizardProcessModel processModel = new ModelWizardProcessModel();
		processModel.setRepositoryLocation(data.getAbsoluteLocation());
		processModel.setExampleSet(exampleSet);
		processModel.setDataName("points");
		processModel.setTaskType(task);
		processModel.setAttributeSelection(new HashMap<>());
		processModel.setModelTypes(Collections.singletonList(modelType));
		Map<ModelType, Map<String, String>> modelParameters = new HashMap<>();
		modelParameters.put(modelType, parameters);
		processModel.setModelParameters(modelParameters);
		return processModel;
	}

	/** Runs the model's processes in a results panel and waits until all have reported. */
	private static WizardResultsPanel run(ModelWizardProcessModel processModel) throws Exception {
		WizardResultsPanel[] panel = new WizardResultsPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			ModelWizardPanel wizard = new ModelWizardPanel();
			MultiStepProgressBar progressBar = new MultiStepProgressBar(new String[] { "a", "b" }, java.awt.Color.ORANGE);
			panel[0] = new WizardResultsPanel(wizard, progressBar);
			panel[0].startAutoModelRun(processModel, 1);
		});
		for (int wait = 0; wait < 400 && panel[0].isCurrentlyRunning(); wait++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
		return panel[0];
	}

	@Test
	void refusingLicenceShowsTheRestrictionStep() throws Exception {
		ModelWizardPanel[] wizard = new ModelWizardPanel[1];
		SwingUtilities.invokeAndWait(() -> wizard[0] = new ModelWizardPanel());
		assertFalse(findAll(wizard[0], LicenseRestrictionStep.class, step -> true).isEmpty());
	}

	@Test
	void dataAndOutlierRunsShowTheirViewsAndLoadAgain() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("percentage", "6");
		ModelWizardProcessModel processModel = processModel(TaskPanel.TaskType.OUTLIERS, ModelType.OUTLIERS_DISTANCE, parameters);
		WizardResultsPanel panel = run(processModel);

		List<DataViewerTable> tables = findAll(panel, DataViewerTable.class, table -> true);
		assertEquals(2, tables.size());
		DataViewerTable outliers = tables.stream().filter(table -> table.getColumnName(0).equals("outlier")).findFirst().get();
		assertEquals(17, outliers.getRowCount());
		int flagged = 0;
		for (int row = 0; row < outliers.getRowCount(); row++) {
			if ("true".equals(outliers.getValueAt(row, 0))) {
				flagged++;
				// the point far from both groups (30, -5) is the one outlier
				assertEquals(30.0, outliers.getValueAt(row, 1));
			}
		}
		assertEquals(1, flagged);

		// open the outlier process in the design view, as the wizard's "open process" does for the selected result
		JTree tree = findAll(panel, JTree.class, t -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionPath(tree.getNextMatch("Outlier Data", 0, Position.Bias.Forward));
			panel.openSelectedProcess();
		});
		assertTrue(SolreVexGUI.getMainFrame().getProcess().getOperator("Outlier Detection") != null);

		// export the selected data, as the export button does: its dialog's owner is the init's frame (refused);
		// behind that the dialog writes the data into the repository and to .csv and .xlsx files
		assertThrows(LinkageError.class, panel::exportData);
		@SuppressWarnings("unchecked")
		ExampleSet outlierData = ((Map<String, ExampleSet>) field(panel, "exportableDataSets")).values().stream()
				.filter(set -> set.getAttributes().get("outlier") != null).findFirst().get();
		Path files = Files.createTempDirectory(Path.of("target"), "export").toAbsolutePath();
		export(outlierData, ExportTypes.REPOSITORY, "//automodel/export/outliers");
		export(outlierData, ExportTypes.CSV, files.resolve("outliers.csv").toString());
		export(outlierData, ExportTypes.EXCEL, files.resolve("outliers.xlsx").toString());
		ExampleSet exported = (ExampleSet) ((IOObjectEntry) new RepositoryLocation("//automodel/export/outliers").locateEntry()).retrieveData();
		assertEquals(17, exported.size());
		ExampleSet csv = Launcher.readCsv(files.resolve("outliers.csv").toFile());
		assertEquals(1.0, csv.getStatistics(csv.getAttributes().get("x"), "maximum") / 30, 0);
		assertEquals("true", csv.getExample(16).getValueAsString(csv.getAttributes().get("outlier")));
		try (XSSFWorkbook workbook = new XSSFWorkbook(files.resolve("outliers.xlsx").toFile())) {
			assertEquals(17, workbook.getSheetAt(0).getLastRowNum());
		}

		// store the results as a user does: the save button, then the folder typed into the location dialog
		RepositoryLocation folder = new RepositoryLocation("//automodel/results/outliers");
		String save = I18N.getGUILabel("model_explorer.wizard_results.save_results.label");
		AbstractButton saveButton = findAll(panel, AbstractButton.class,
				button -> button.getAction() != null && save.equals(button.getAction().getValue(Action.NAME))).get(0);
		SwingUtilities.invokeLater(saveButton::doClick);
		JDialog dialog = null;
		for (int wait = 0; wait < 200 && dialog == null; wait++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog = (JDialog) window;
				}
			}
		}
		JDialog locationDialog = dialog;
		SwingUtilities.invokeAndWait(() -> {
			findAll(locationDialog, JTextField.class, field -> true).get(0).setText(folder.getAbsoluteLocation());
			findAll(locationDialog, AbstractButton.class, button -> "OK".equals(button.getText())).get(0).doClick();
		});
		// the results are written in the background: read them once they are complete
		AutoModelResults stored = null;
		for (int wait = 0; wait < 200 && stored == null; wait++) {
			Thread.sleep(50);
			try {
				stored = ResultPersistence.checkIfResultLocationIsValid(folder) ? ResultPersistence.loadAutoModelResults(folder) : null;
			} catch (RepositoryException e) {
				// still being written
			}
		}

		// load them again into a new results panel, as the wizard opens stored results
		AutoModelResults results = stored;
		assertEquals(2, results.getAnalyticsProcesses().size());
		// in the result area the stored results show their summary, with the button that opens them in Auto Model
		Component summary = RendererService.getRenderers(results).get(0).getVisualizationComponent(results, null);
		assertEquals("AutoModelResultsComponent", summary.getClass().getSimpleName());
		WizardResultsPanel[] loaded = new WizardResultsPanel[1];
		SwingUtilities.invokeAndWait(() -> loaded[0] = new WizardResultsPanel(new ModelWizardPanel(),
				new MultiStepProgressBar(new String[] { "a" }, java.awt.Color.ORANGE)));
		SwingUtilities.invokeAndWait(() -> loaded[0].loadAutoModelResults(results.getProcessModel()));
		loaded[0].loadResults(results, folder, null);
		for (int wait = 0; wait < 200 && findAll(loaded[0], DataViewerTable.class, table -> true).size() < 2; wait++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
			});
		}
		assertEquals(2, findAll(loaded[0], DataViewerTable.class, table -> true).size());
		assertTrue(loaded[0].isResultsLoaded());
	}

	@Test
	void clusteringRunShowsItsViews() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("segments", "3");
		parameters.put("min segments", "2");
		parameters.put("max segments", "4");
		for (ModelType modelType : List.of(ModelType.CLUSTERING_K_MEANS, ModelType.CLUSTERING_X_MEANS)) {
			WizardResultsPanel panel = run(processModel(TaskPanel.TaskType.SEGMENT, modelType, parameters));

			// the clustered data with its cluster column, and the tree telling the clusters apart
			DataViewerTable clustered = findAll(panel, DataViewerTable.class, table -> true).stream()
					.filter(table -> table.getColumnName(0).equals("cluster")).findFirst().get();
			assertEquals(17, clustered.getRowCount());
			assertEquals(1, findAll(panel, GraphViewer.class, viewer -> true).size());
			// the cluster model's gated views show the refusing licence's restriction step
			assertFalse(findAll(panel, LicenseRestrictionStep.class, step -> true).isEmpty());
		}
	}

	@Test
	void naiveBayesGradientBoostedTreesAndDeepLearningRunsStopOnlyAtTheSimulatorOperator() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("auto", "false");
		parameters.put("max_depth", "3");
		parameters.put("no_trees", "5");
		for (ModelType modelType : List.of(ModelType.CLASSIFICATION_NB, ModelType.CLASSIFICATION_GBT, ModelType.REGRESSION_DL)) {
			ModelWizardProcessModel processModel = processModel(TaskPanel.TaskType.PREDICT, modelType, parameters);
			processModel.setLabelName(modelType == ModelType.REGRESSION_DL ? "y" : "kind");
			WizardResultsPanel panel = run(processModel);
			assertFalse(findAll(panel, JTextComponent.class, text -> text.getText() != null
					&& text.getText().contains("Cannot create operator model_simulator:model_simulator")).isEmpty(), modelType.toString());
		}
	}

	@Test
	void theOverviewSortsFailedModelsByTheirPerformance() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("auto", "false");
		parameters.put("max_depth", "3");
		parameters.put("no_trees", "5");
		ModelWizardProcessModel processModel = processModel(TaskPanel.TaskType.PREDICT, ModelType.CLASSIFICATION_NB, parameters);
		processModel.setLabelName("kind");
		processModel.setModelTypes(List.of(ModelType.CLASSIFICATION_NB, ModelType.CLASSIFICATION_GBT));
		processModel.setModelParameters(Map.of(ModelType.CLASSIFICATION_NB, parameters, ModelType.CLASSIFICATION_GBT, parameters));
		WizardResultsPanel panel = run(processModel);
		// both stop at the simulator operator's refusal, so both rows hold the failed model's empty performance
		ExtendedJTable overview = findAll(panel, ExtendedJTable.class,
				table -> table.getTableSorter().getTableModel().getClass().getSimpleName().equals("ModelComparisonPanel")).get(0);
		SwingUtilities.invokeAndWait(() -> overview.getTableSorter().setSortingStatus(1, ExtendedJTableSorterModel.ASCENDING));
		assertEquals(2, overview.getRowCount());
	}

	@Test
	void dataTabOffersTurboPrepAndAutoModel() throws Exception {
		// what the refused init's initGui registers
		ResultTabActionRegistry.INSTANCE.addAction(DataRendererActionComponents::new);
		Component[] tab = new Component[1];
		SwingUtilities.invokeAndWait(() -> tab[0] = new ResultDisplay().showResult(exampleSet, new IOContainer(exampleSet)));
		List<String> actions = new ArrayList<>();
		for (AbstractButton button : findAll((Container) tab[0], AbstractButton.class, button -> button.getAction() != null)) {
			actions.add(button.getAction().getClass().getSimpleName());
		}
		assertEquals(List.of("StartTurboPrepResultsAction", "StartAutoModelResultsAction"), actions);
	}

	@Test
	void twoClassRunStopsAtTheSimulatorOperatorsRefusalAndShowsTheGeneralViews() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("auto", "false");
		parameters.put("max_depth", "3");
		parameters.put("no_trees", "5");
		ModelWizardProcessModel processModel = processModel(TaskPanel.TaskType.PREDICT, ModelType.CLASSIFICATION_RF, parameters);
		processModel.setLabelName("kind");
		processModel.setPositiveClassDefined(true);
		processModel.setPositiveClass("yes");
		processModel.setNegativeClass("no");
		processModel.setCalculateCorrelations(true);
		processModel.setCalculateWeights(true);
		WizardResultsPanel panel = run(processModel);

		// the general views: the correlations of x and y, and the weights of the inputs by their correlation with the label
		List<JTable> correlations = findAll(panel, JTable.class, table -> table.getColumnCount() == 3 && table.getColumnName(0).isEmpty());
		assertEquals(1, correlations.size());
		assertEquals(1.0, (Double) correlations.get(0).getValueAt(0, 1), 1e-9);
		List<ExtendedJTable> weights = findAll(panel, ExtendedJTable.class,
				table -> table.getTableSorter().getTableModel().getClass().getSimpleName().equals("WeightsTableModel"));
		assertEquals(1, weights.size());
		assertEquals(2, weights.get(0).getRowCount());
		// choosing the weights' node shows them
		JTree tree = findAll(panel, JTree.class, t -> true).get(0);
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(tree.getNextMatch(WizardResultsPanel.WEIGHTS, 0, Position.Bias.Forward)));
		for (Component shown = weights.get(0); shown != panel; shown = shown.getParent()) {
			assertTrue(shown.isVisible());
		}

		// the model's views show the error of the refused operator (its class refuses to load where it is not signed)
		List<JTextComponent> errors = findAll(panel, JTextComponent.class, text -> text.getText() != null
				&& text.getText().contains("Cannot create operator model_simulator:model_simulator"));
		assertFalse(errors.isEmpty());
		String error = errors.get(0).getText();
		assertTrue(error.contains("GeneralSecurityException") || error.contains("Could not initialize class"), error);
	}

	/**
	 * The steps as a user walks them: Turbo Prep's Model action stores the data for Auto Model (its hand-off to the
	 * init's panel refuses, so the test hands the location to a panel as that one would take it; the data step's
	 * import refuses likewise); the task (predict
	 * y), the target (discretized into two classes; the costs dialog), the inputs (kind left out), the model switches
	 * (the decision tree alone) and Run, whose model stops at the simulator operator's refusal. Next refuses on the
	 * free licence, so the test calls what Next calls past that check.
	 */
	@Test
	void stepsFromTurboPrepsModelActionToTheResults() throws Exception {
		StringBuilder csv = new StringBuilder("x,y,kind\n");
		for (int i = 0; i < 120; i++) {
			csv.append(i % 10).append(',').append(i * 0.5).append(',').append(i < 60 ? "no" : "yes").append('\n');
		}
		Path dir = Files.createTempDirectory(Path.of("target"), "steps");
		Files.writeString(dir.resolve("steps.csv"), csv);
		ExampleSet steps = Launcher.readCsv(dir.resolve("steps.csv").toFile());
		// the temporary repository that initGui loads
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("prep_temp", dir.resolve("temp").toFile()));
		Files.writeString(DirectoryService.resolveWorkingDir("prep_temp_repository"), "prep_temp\nkeep\n");
		TemporaryRepositoryManager.loadTempRepository();
		SwingUtilities.invokeAndWait(() -> MainView.getSingleton().addDataPath(new DataPath("steps", steps, (RepositoryLocation) null)));
		assertThrows(LinkageError.class, () -> new ModelAction().actionPerformed(null));
		RepositoryLocation stored = TemporaryRepositoryManager.getTempRepository().getDataEntries().get(0).getLocation();

		ModelWizardPanel[] panel = new ModelWizardPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new ModelWizardPanel());
		ModelWizardPanel wizard = panel[0];
		// the data step's import opens the import wizard on the init's frame (refused); its callback hands the
		// imported location on as the Model action's hand-off does
		AbstractButton importData = findAll((Container) field(wizard, "dataChooserStep"), AbstractButton.class, button -> button.getAction() != null
				&& I18N.getGUILabel("model_explorer.data_chooser_step.import_new_data.label").equals(button.getAction().getValue(Action.NAME))).get(0);
		InvocationTargetException importRefused = assertThrows(InvocationTargetException.class,
				() -> SwingUtilities.invokeAndWait(importData::doClick));
		assertTrue(importRefused.getCause() instanceof LinkageError);
		SwingUtilities.invokeAndWait(() -> wizard.setRepositoryLocation(stored));
		DefineTaskStep task = (DefineTaskStep) field(wizard, "defineTaskStep");
		for (int wait = 0; wait < 200 && task.getExampleSet() == null; wait++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> task.handleLabelSelection("y"));
		next(wizard, "handleNextTaskSelection");

		PrepareTargetStep target = (PrepareTargetStep) field(wizard, "prepareTargetStep");
		Container regression = findAll(target, PrepareTargetStepRegression.class, step -> true).get(0);
		SwingUtilities.invokeAndWait(() -> findAll(regression, SwitchButton.class, button -> true).get(0).setSelected(true));
		// the costs button opens its dialog on the init's frame: refused; the dialog itself edits a copy of the costs
		AbstractButton costs = findAll(regression, AbstractButton.class,
				button -> I18N.getGUILabel("model_explorer.prepare_target.change_costs.label").equals(button.getText())).get(0);
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(costs::doClick));
		assertTrue(refused.getCause() instanceof LinkageError);
		CostMatrix matrix = target.getCostMatrix();
		assertEquals(2, matrix.getClasses().size());
		CostMatrixDialog dialog = new CostMatrixDialog(null, matrix);
		findAll(dialog.getContentPane(), CostMatrixTable.class, table -> true).get(0).setValueAt(5.0, 0, 2);
		findAll(dialog.getContentPane(), AbstractButton.class, button -> I18N.getGUILabel("model_explorer.button.ok").equals(button.getText())).get(0).doClick();
		String first = matrix.getClasses().get(0);
		String second = matrix.getClasses().get(1);
		assertEquals(5.0, dialog.getCostMatrix().getCost(first, second), 0);
		assertTrue(matrix.isInitialCosts());
		next(wizard, "handleNextPrepareTarget");

		SelectInputsStep inputs = (SelectInputsStep) field(wizard, "selectInputsStep");
		for (int wait = 0; wait < 200 && !inputs.isSelectionValid(); wait++) {
			Thread.sleep(50);
		}
		AttributeSelectionTableModel rows = (AttributeSelectionTableModel) findAll(inputs, JTable.class, table -> true).get(0).getModel();
		for (int row = 0; row < rows.getRowCount(); row++) {
			if (rows.getAttribute(row).getName().equals("kind")) {
				rows.setSelected(row, false);
			}
		}
		next(wizard, "handleNextSelectInputs");

		Container models = (Container) field(wizard, "modelSelectionStep");
		SwingUtilities.invokeAndWait(() -> {
			for (SimpleModelSwitch model : findAll(models, SimpleModelSwitch.class, model -> true)) {
				findAll(model, SwitchButton.class, button -> true).get(0).setSelected(model.getSwitchID() == ModelType.CLASSIFICATION_DT);
			}
			((AbstractButton) field(wizard, "runButton")).doClick();
		});
		ModelWizardProcessModel processModel = (ModelWizardProcessModel) field(wizard, "processModel");
		assertTrue(processModel.isDiscretizeLabel());
		assertEquals(Map.of("x", true, "kind", false), processModel.getAttributeSelection());
		assertEquals(List.of(ModelType.CLASSIFICATION_DT), processModel.getModelTypes());
		WizardResultsPanel results = (WizardResultsPanel) field(wizard, "wizardResultsPanel");
		for (int wait = 0; wait < 400 && results.isCurrentlyRunning(); wait++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(findAll(results, JTextComponent.class, text -> text.getText() != null
				&& text.getText().contains("Cannot create operator model_simulator:model_simulator")).isEmpty());
	}

	@Test
	void theDataChoosersInformationListsALoneSpecialColumnThatIsNoLabel() throws Exception {
		ExampleSetMetaData metaData = new ExampleSetMetaData(exampleSet);
		metaData.getAttributeByName("kind").setRole(Attributes.ID_NAME);
		DataChooserInfoPanel panel = new DataChooserInfoPanel();
		panel.updateRepositoryLocation((IOObjectEntry) data.locateEntry(), metaData);
		Document document = ((JEditorPane) field(panel, "editor")).getDocument();
		String text = document.getText(0, document.getLength());
		assertTrue(text.contains(I18N.getGUILabel("model_explorer.data_chooser.other_specials.label")), text);
	}

	@Test
	void anInputThatGivesTheLabelAwayIsMarkedEvenWhenAClassHasNoRows() throws Exception {
		Path csv = Files.createTempFile(Path.of("target"), "leak", ".csv");
		Files.writeString(csv, "x,kind\n0,no\n0,no\n0,no\n1,yes\n1,yes\n1,yes\n");
		ExampleSet leak = Launcher.readCsv(csv.toFile());
		Attribute label = leak.getAttributes().get("kind");
		// a class that no row holds, as after a filter
		label.getMapping().mapString("maybe");
		AttributeSelectionTableModel rows = new AttributeSelectionTableModel();
		rows.addAttribute(leak.getAttributes().get("x"), leak, label, processModel(TaskPanel.TaskType.PREDICT, ModelType.CLASSIFICATION_DT, null));
		assertEquals(1.0, rows.getLabelCorrelation(0), 1e-9);
		assertEquals(AttributeSelectionTableModel.Status.RED, rows.getValueAt(0, 1));
	}

	@Test
	void theModelTypesStepShowsTheTextOptionsAndNoValueLimitWhileRemovalIsOff() throws Exception {
		ModelWizardProcessModel processModel = processModel(TaskPanel.TaskType.PREDICT, ModelType.CLASSIFICATION_DT, null);
		processModel.setLabelName("kind");
		processModel.setSelectedDateAttributes(Collections.emptyList());
		processModel.setSelectedTextAttributes(Collections.emptyList());
		processModel.setAutoIdentifiedTextAttributes(Collections.emptyList());
		ModelSelectionStep[] models = new ModelSelectionStep[1];
		SwingUtilities.invokeAndWait(() -> {
			models[0] = new ModelSelectionStep(new ModelWizardPanel());
			models[0].updateProcessModel(processModel);
		});
		for (String option : List.of("model_explorer.text_switch.language.label", "model_explorer.text_switch.sentiment.label")) {
			assertEquals(1, findAll(models[0], JCheckBox.class, box -> I18N.getGUILabel(option).equals(box.getText())).size(), option);
		}
		NominalRemovalSwitch removal = findAll(models[0], NominalRemovalSwitch.class, box -> true).get(0);
		assertFalse(removal.isSelected());
		assertFalse(findAll(removal, JSpinner.class, spinner -> true).get(0).isEnabled());
	}

	/** Drives the export dialog of the results (its owner the main frame, as the init hands it) as a user does: the type's card, Next, the location, Next. */
	private static void export(ExampleSet data, ExportTypes type, String location) throws Exception {
		ExportDialog[] dialog = new ExportDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new ExportDialog(SolreVexGUI.getMainFrame(), data, "points", null, true);
			Component card = findAll(dialog[0].getContentPane(), ExportTypePanel.class, typePanel -> true).get(type.ordinal());
			card.dispatchEvent(new MouseEvent(card, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
			AbstractButton next = (AbstractButton) field(dialog[0], "nextButton");
			next.doClick();
			if (type == ExportTypes.REPOSITORY) {
				findAll(dialog[0].getContentPane(), JTextField.class, text -> text.getParent() instanceof RepositoryLocationChooser).get(0).setText(location);
			} else {
				((JFileChooser) field(dialog[0], "fileChooser")).setSelectedFile(new File(location));
			}
			next.doClick();
		});
		// written in the background; the close button shows once it is done
		AbstractButton close = (AbstractButton) field(dialog[0], "closeButton");
		for (int wait = 0; wait < 200 && !close.isVisible(); wait++) {
			Thread.sleep(50);
		}
		assertTrue(close.isVisible());
	}

	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the Next button calls past its licence check: the current step's handler. */
	private static void next(ModelWizardPanel wizard, String handler) throws Exception {
		Method method = ModelWizardPanel.class.getDeclaredMethod(handler, HelpViewPanel.class);
		method.setAccessible(true);
		Object help = field(wizard, "helpViewPanel");
		SwingUtilities.invokeAndWait(() -> {
			try {
				method.invoke(wizard, help);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
