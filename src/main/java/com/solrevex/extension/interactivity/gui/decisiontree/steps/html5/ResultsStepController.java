/*
 * Drives the results step: on a forward entry it builds a tree model in the KS engine workspace
 * from the configured column selection and settings, trains it, and installs an exporter that
 * later turns the trained tree into an AdvancedDecisionTreeModel. The configuration, the frontend
 * step and the wizard callbacks arrive through the registration methods and must all be set before
 * the step is entered. The first entry starts the browser and later ones reload it. Leaving in any
 * direction but forwards, or resetting, clears the exporter. freeResources disposes the panel and
 * deletes the whole workspace.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.clients.KSEngineClients;
import com.altair.ks_engine.clients.KSEngineModelClient;
import com.altair.ks_engine.clients.KSEngineTreeModelClient;
import com.altair.ks_engine.clients.KSEngineWorkspaceModelClient;
import com.altair.ks_engine.clients.KSEngineWorkspacesClient;
import com.altair.ks_engine.dto.ColumnCardinality;
import com.altair.ks_engine.models.KSTreeModel;
import com.altair.ks_engine.models.KSTreeModelColumnQuerySectionBuilder;
import com.altair.ks_engine.models.KSTreeModelSettingsQuerySectionBuilder;
import com.altair.ks_engine.parser.KSEngineParsers;
import com.altair.ks_engine.parser.tree.KSDecisionTree;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.StepEnterException;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.extension.interactivity.tools.DecisionTreeConverter;
import com.solrevex.extension.modeling.predictive.trees.advanced.AdvancedDecisionTreeModel;
import com.solrevex.tools.LogService;
import com.solrevex.tools.belt.BeltTools;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Action controller of the {@link ResultsStep}.
 * 
 * <h4>Entry Action(s)</h4>
 * <ol>
 * <li>Call {@link KSTreeModel} with the selections made in previous step -> build and store tree</li>
 * <li>Update UI (mainly the tree itself that is expected to show up in {@link ResultsStep})</li>
 * </ol>
 * 
 * <h4>Exit Action(s)</h4>
 * <ol>
 * <li>Reset the model exporter unless leaving forwards</li>
 * </ol>
 * 
 */
public class ResultsStepController implements InteractiveWizardStepController {

	private DecisionTreeConfiguration config;
	private ResultsStep resultsStep;
	
	/**
	 * False until the first forward entry; it picks between starting the browser and reloading it.
	 */
	private boolean wasActiveOnce = false;
	
	private InteractiveWizardCallback wizardCallbacks;
	
	@Override
	public void withConfiguration(final WizardConfiguration configuration) {
		this.config = (DecisionTreeConfiguration) configuration;
	}

	@Override
	public DecisionTreeConfiguration getConfiguration() {
		return config;
	}

	@Override
	public void registerForFrontendStep(final  InteractiveWizardFrontendStep step) {
		this.resultsStep = (ResultsStep) step;
	}

	@Override
	public void registerWizardCallbacks(InteractiveWizardCallback wizardCallbacks) {
		this.wizardCallbacks = wizardCallbacks;
	}

	@Override
	public boolean canLeave(final StepDirection stepDirection) {
		return true;
	}
	
	@Override
	public void performStepEnterAction(final StepDirection stepDirection) throws StepEnterException {
		UsageStatisticsInteractivity
				.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_RESULTS_ENTERED,
						stepDirection.toString());
		// entering backwards does not rebuild the tree
		if (stepDirection == StepDirection.BACKWARDS) {
			// Returning before the try also skips the finally block, so the browser is neither
			// started nor reloaded and the existing model stays.
			return;
		}
		try {
			KSEngineWorkspaceModelClient workspaceModelClient =
					KSEngineClients.newWorkspaceModelClient(config.getWorkspaceName());
			KSEngineModelClient modelClient = KSEngineClients.newModelClient(config.getWorkspaceName());

			String dataName = config.getDataName();
			String modelName = config.getModelName();
			String targetColumn = config.getTargetColumn();
			KSTreeModelColumnQuerySectionBuilder columnQueryBuilder = KSTreeModel.newColumnSectionBuilder();
			List<ColumnCardinality> cardinalityForColumns = config.getCardinalityForColumns();
			Map<String, Boolean> selectedColumns = config.getSelectedColumns();
			// Each column with a known cardinality is checked against the selection. With target
			// "y" and selection {a=true, b=false}, column y is added as the target, a is added, b
			// is skipped, and a column c missing from the map throws the out-of-sync error.
			for (ColumnCardinality col : cardinalityForColumns) {
				String colName = col.getColumnName();
				// Checked inside the loop, so an empty cardinality list with a null selection
				// passes and builds a model with no columns.
				if (selectedColumns == null) {
					throw new StepEnterException("col_selection_null", resultsStep.getKey());
				}
				// We cannot check whether selectedColumns contains all columns, because we may have given a different
				// target column than the one that was selected in the data selection step.
				if (targetColumn.equals(colName) || selectedColumns.containsKey(colName)) {
					if (targetColumn.equals(colName) || (selectedColumns.get(colName))){
						columnQueryBuilder.addColumn(
								col, targetColumn.equals(colName), null);
					}
				} else {
					throw new StepEnterException(
							"col_cardinality_and_selection_out_of_sync", resultsStep.getKey(), colName);
				}
			}

			// The stopping-criteria flag picks both the grow stop size and the minimum weight from
			// either the percentage or the absolute getters, and setAsPercent records which one
			// was used.
			KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder = KSTreeModel
					.newSettingsBuilder()
					.setClusterMethod(config.getSplitSearchMethod())
					.setBisectionSamples(config.getBisectionSamples())
					.setMeasure(config.getMeasure())
					.setContinuousFilterThreshold(config.getContinuousFilterThreshold())
					.setDiscreteFilterThreshold(config.getDiscreteFilterThreshold())
					.setBonferroniAdjustment(config.getBonferroniAdjustment())
					.setBonferroniMethod(config.getBonferroniMethod())
					.setGrowAutomaticStopSize(config.isStoppingCriteriaAsPercentage() ?
							config.getGrowAutomaticStopSizePercentage() : config.getGrowAutomaticStopSizeNumber())
					.setMinWeight(config.isStoppingCriteriaAsPercentage() ?
							config.getMinWeightPercentage() : config.getMinWeightNumber())
					.setAsPercent(config.isStoppingCriteriaAsPercentage());

			// Max depth is only passed when automatic growing is enabled; otherwise the builder
			// keeps its own setting.
			if (config.isAutomaticGrowEnabled()) {
				settingsQueryBuilder.setGrowAutomaticMaxDepth(config.getGrowAutomaticMaxDepth());
			}


			// Removing the model with the same name first makes a repeated forward entry replace
			// the earlier tree.
			workspaceModelClient.deleteModelFromWorkspace(modelName);
			modelClient.createModelFromData(modelName, dataName,
					new KSTreeModel(columnQueryBuilder, settingsQueryBuilder));
			modelClient.trainModelOnData(modelName, dataName); // this is where the action happens
			// Reached only when training returned without an exception, so a failed build leaves
			// the exporter unchanged.
			setModelExporter();
		} catch (KSEngineWorkspaceException e) {
			// Only workspace exceptions are caught; they are counted in usage statistics and
			// rethrown as a step error, and the finally block still runs.
			UsageStatisticsInteractivity
					.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_EXCEPTION_RESULTS,
							e.getMessage());
			throw new StepEnterException("create_tree_failure", resultsStep.getKey(), e, e.getMessage());
		} finally {
			// we need to make sure the browser is visible after a successful/unsuccessful creation of tree model.
			if (!wasActiveOnce) {
				resultsStep.startGUI();
				wasActiveOnce = true;
			} else {
				try {
					resultsStep.reloadBrowserContent();
				} catch (RuntimeException e) {
					LogService.getRoot().log(Level.SEVERE, "Failed to reload browser content", e);
					wizardCallbacks.showMessage(
							InteractiveWizardPanel.MessageType.ERROR,
							() -> WizardTools.createErrorMessage("load_browser_timeout", resultsStep.getKey()));
				}
			}
		}
	}

	@Override
	public void performStepLeaveAction(final StepDirection stepDirection) {
		// the results step is only left in backwards direction or when the wizard gets closed, and in the later case
		// we do not need step leave actions (note that ResultsStepController.freeResources() performs cleanup)
		if (stepDirection != StepDirection.FORWARDS) {
			// Any direction other than FORWARDS clears the exporter, so no export is offered for a
			// tree the user has left behind.
			config.setExporter(null);
		}
	}
	
	@Override
	public void resetStep() {
		config.setExporter(null);
	}
	
	@Override
	public void freeResources() {
		// The panel is disposed before the workspace is deleted; a failed deletion is only logged.
		resultsStep.freeResources();
		try {
			KSEngineWorkspacesClient wsClient = KSEngineClients.newWorkspacesClient();
			wsClient.deleteWorkspace(config.getWorkspaceName());
		} catch (KSEngineWorkspaceException e) {
			LogService.getRoot().log(Level.SEVERE,
					() -> String.format("Failed to clean up workspace %s", config.getWorkspaceName()));
		}
	}

	InteractiveWizardCallback getWizardCallbacks() {
		return wizardCallbacks;
	}

	private void setModelExporter() {
		// The lambda runs only when an export is requested and reads the configuration at that
		// time, not at training time.
		config.setExporter(() -> {
			KSEngineTreeModelClient treeModelClient =
					KSEngineClients.newTreeModelClient(config.getWorkspaceName());
			KSDecisionTree tree = KSEngineParsers.parseDecisionTree(
					treeModelClient.getTreeRenderNodes(
							config.getModelName(), KSTreeModel.newNodeRenderBuilder())
			);
			Table dataTable = config.getDataTable();
			String targetColumn = config.getTargetColumn();
			// Names of all columns whose role is LABEL.
			List<String> targets = dataTable.select().withMetaData(ColumnRole.LABEL).labels();
			// The table is rebuilt unless exactly one label exists and it is the target. A table
			// labelled "a" with target "y" loses the role on "a" and gets LABEL on "y".
			if (targets.size() != 1 || !targets.get(0).equals(targetColumn)) {
				TableBuilder tableBuilder = Builders.newTableBuilder(dataTable);
				for (String label : targets) {
					tableBuilder.removeMetaData(label, ColumnRole.class);
				}
				tableBuilder.addMetaData(targetColumn, ColumnRole.LABEL);
				dataTable = tableBuilder.build(BeltTools.getContext(null));
			}
			KSEngineModelClient modelClient =
					KSEngineClients.newModelClient(config.getWorkspaceName());
			// Keeps only the columns the engine reports as active for this model, so the table
			// matches the trained tree.
			List<String> activeModelColumns = modelClient.getActiveModelColumns(config.getModelName());
			dataTable = dataTable.columns(activeModelColumns);
			// The tree and the reduced table are converted together and bundled into the returned
			// model.
			return new AdvancedDecisionTreeModel(DecisionTreeConverter.convert(tree, dataTable), dataTable);
		});
	}

}
