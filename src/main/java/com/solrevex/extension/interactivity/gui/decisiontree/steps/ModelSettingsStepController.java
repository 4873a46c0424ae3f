/*
 * Drives the wizard step where tree model settings are chosen, and builds a split report to show
 * in it. The wizard registers a DecisionTreeConfiguration, the ModelSettingsStep and the wizard
 * callbacks; these fields are used without null checks, so they must be set before any other call.
 * Forward entry refreshes the step's components and asks for a split report only when the
 * configuration holds none. createSplitReport copies the GUI values into the configuration,
 * creates and trains a temporary tree model in the engine, parses its rendered nodes into a split
 * report, and then deletes the model. Leaving copies the GUI values again, but only once the step
 * reports a valid selection.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.altair.ks_engine.clients.KSEngineClients;
import com.altair.ks_engine.clients.KSEngineModelClient;
import com.altair.ks_engine.clients.KSEngineTreeModelClient;
import com.altair.ks_engine.clients.KSEngineWorkspaceModelClient;
import com.altair.ks_engine.dto.ColumnCardinality;
import com.altair.ks_engine.models.KSTreeBonferroniMethod;
import com.altair.ks_engine.models.KSTreeClusterMethod;
import com.altair.ks_engine.models.KSTreeMeasure;
import com.altair.ks_engine.models.KSTreeModel;
import com.altair.ks_engine.models.KSTreeModelColumnQuerySectionBuilder;
import com.altair.ks_engine.models.KSTreeModelSettingsQuerySectionBuilder;
import com.altair.ks_engine.parser.KSEngineParsers;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.util.UUID;

public class ModelSettingsStepController implements InteractiveWizardStepController {

	public static final String KEY_SPLIT_SEARCH_METHOD = "split_search_method";

	public static final String KEY_MEASURE = "measure";

	public static final String KEY_BISECTION_SAMPLES = "bisection_samples";

	public static final String KEY_CONT_FILTER_THRESHOLD = "cont_filter_threshold";

	public static final String KEY_DISC_FILTER_THRESHOLD = "disc_filter_threshold";

	public static final String KEY_BONFERRONI_METHOD = "bonferroni_method";

	public static final String KEY_BONFERRONI_ADJUSTMENT = "bonferroni_adjustment";

	public static final String KEY_SELECTED_COLUMNS_KEYS = "selected_columns_keys";

	public static final String KEY_SELECTED_COLUMNS_VALUES = "selected_columns_values";

	/**
	 * Shared wizard state: read and written on step entry, on leave, on reset and during split
	 * report creation.
	 */
	private DecisionTreeConfiguration config;
	private ModelSettingsStep modelSettingsStep;

	private InteractiveWizardCallback wizardCallbacks;

	@Override
	public void withConfiguration(WizardConfiguration configuration) {
		// Throws ClassCastException if the wizard passes any other configuration type.
		this.config = (DecisionTreeConfiguration) configuration;
	}

	@Override
	public DecisionTreeConfiguration getConfiguration() {
		return config;
	}

	@Override
	public void registerForFrontendStep(InteractiveWizardFrontendStep step) {
		// Only a ModelSettingsStep is accepted; any other step type fails the cast.
		this.modelSettingsStep = (ModelSettingsStep) step;
	}

	@Override
	public void registerWizardCallbacks(InteractiveWizardCallback wizardCallbacks) {
		this.wizardCallbacks = wizardCallbacks;
	}

	@Override
	public boolean canLeave(StepDirection stepDirection) {
		// The direction is ignored, so both forward and backward moves are blocked until the step
		// has a valid split report selection.
		return modelSettingsStep.hasSplitReportValidSelection();
	}

	@Override
	public void performStepEnterAction(StepDirection stepDirection) {
		// Backward returns keep the components and report as they were; only forward entry
		// refreshes them.
		if (stepDirection == StepDirection.FORWARDS) {
			modelSettingsStep.updateComponents();
			// A report is built only when none is stored, e.g. on the first entry or after
			// resetStep cleared it.
			if (config.getSplitReport() == null) {
				modelSettingsStep.createSplitReport();
			}
		}
		// Logged on every entry, whatever the direction.
		UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_MODEL_SETTINGS_ENTERED, stepDirection.toString());
	}

	@Override
	public void performStepLeaveAction(StepDirection stepDirection) {
		// Runs for both directions, so the configuration always holds the latest GUI values.
		fillConfigWithValuesFromGUI();
	}

	@Override
	public void resetStep() {
		// Restores the defaults: cluster search, 10 bisection samples, entropy/variance measure,
		// filter thresholds of 0.01, and Kass with adjustment 1.0.
		config.setSplitSearchMethod(KSTreeClusterMethod.CLUSTER);
		config.setBisectionSamples(10);
		config.setMeasure(KSTreeMeasure.ENTROPY_VARIANCE);
		config.setContinuousFilterThreshold(0.01);
		config.setDiscreteFilterThreshold(0.01);
		config.setBonferroniAdjustment(1.0);
		config.setBonferroniMethod(KSTreeBonferroniMethod.KASS);
		config.setSelectedColumns(null);
		// Clearing the report makes the next forward entry build a new one; the step's report view
		// is reset below to match.
		config.setSplitReport(null);

		modelSettingsStep.resetSplitReport();
	}

	@Override
	public void freeResources() {

	}

	/**
	 * Callback method to be invoked by the frontend step, if the selection of the split report changed.
	 */
	void selectionUpdated() {
		// The buttons are refreshed first; then exactly one message is chosen: a prompt to select
		// when the selection is invalid, a notice when the stored report has no splits, and
		// otherwise null, null to clear the message.
		wizardCallbacks.updateStepperButtons();
		if (!modelSettingsStep.hasSplitReportValidSelection()) {
			wizardCallbacks.showMessage(InteractiveWizardPanel.MessageType.INFO, () -> WizardTools.createGUILabelForStep("report.select_one.label", modelSettingsStep.getKey()));
		} else if (config.getSplitReport() != null && !config.getSplitReport().hasSplits()) {
			wizardCallbacks.showMessage(InteractiveWizardPanel.MessageType.INFO, () -> WizardTools.createGUILabelForStep("report.no_split_possible.label", modelSettingsStep.getKey()));
		} else {
			wizardCallbacks.showMessage(null, null);
		}
	}

	/**
	 * Creates the split report in the backend and updates the frontend step when finished.
	 */
	void createSplitReport() {
		try {
			// All three clients target the same workspace taken from the configuration.
			KSEngineWorkspaceModelClient workspaceModelClient = KSEngineClients.newWorkspaceModelClient(config.getWorkspaceName());
			KSEngineModelClient modelClient = KSEngineClients.newModelClient(config.getWorkspaceName());
			KSEngineTreeModelClient treeModelClient = KSEngineClients.newTreeModelClient(config.getWorkspaceName());

			String dataName = config.getDataName();
			// A random UUID suffix keeps each temporary model name unique, e.g. "tree_" plus a
			// UUID, so repeated runs never collide with each other or with the configured name.
			String modelName = String.format("%s_%s", config.getModelName(), UUID.randomUUID());
			String targetColumn = config.getTargetColumn();

			// Done before the settings are built, so the model uses the values currently on
			// screen.
			fillConfigWithValuesFromGUI();

			// constructing column section
			KSTreeModelColumnQuerySectionBuilder columnQueryBuilder = KSTreeModel.newColumnSectionBuilder();
			for (ColumnCardinality col : config.getCardinalityForColumns()) {
				// Each column with a cardinality entry is added and is flagged as the target when
				// its name matches; a null target makes equals throw, and the catch below handles
				// it.
				columnQueryBuilder.addColumn(col, targetColumn.equals(col.getColumnName()), null);
			}

			// The stopping criteria use either the percentage or the count values, chosen by one
			// flag that is also passed as setAsPercent; the depth is fixed at 2.
			KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder = KSTreeModel.newSettingsBuilder();
			// constructing settings
			settingsQueryBuilder
					.setClusterMethod(config.getSplitSearchMethod())
					.setBisectionSamples(config.getBisectionSamples())
					.setMeasure(config.getMeasure())
					.setContinuousFilterThreshold(config.getContinuousFilterThreshold())
					.setDiscreteFilterThreshold(config.getDiscreteFilterThreshold())
					.setBonferroniAdjustment(config.getBonferroniAdjustment())
					.setBonferroniMethod(config.getBonferroniMethod())
					.setGrowAutomaticStopSize(config.isStoppingCriteriaAsPercentage() ?
							config.getGrowAutomaticStopSizePercentage() :
							config.getGrowAutomaticStopSizeNumber())
					.setMinWeight(config.isStoppingCriteriaAsPercentage() ?
							config.getMinWeightPercentage() : config.getMinWeightNumber())
					.setAsPercent(config.isStoppingCriteriaAsPercentage())
					.setGrowAutomaticMaxDepth(2);

			// If creation throws, the inner try is never entered, so no delete is attempted.
			modelClient.createModelFromData(modelName, dataName, new KSTreeModel(columnQueryBuilder, settingsQueryBuilder));
			// The finally block deletes the temporary model whether training, rendering or parsing
			// succeeds; a failure of the delete itself also reaches the outer catch.
			try {
				modelClient.trainModelOnData(modelName, dataName);

				String treeDoc = treeModelClient.getTreeRenderNodes(modelName, KSTreeModel.newNodeRenderBuilder());
				String schemaDoc = modelClient.getRendererSchema(modelName);

				// The measure comes from the step, which matches the configuration just filled
				// above.
				config.setSplitReport(KSEngineParsers.parseSplitReport(treeDoc, schemaDoc, modelSettingsStep.getMeasure()));

				UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_SPLIT_SEARCH_METHOD,
						modelSettingsStep.getSplitSearchMethod().toString(),
						modelSettingsStep.getMeasure().toString());

				// The step is notified only on success, after the report is stored.
				modelSettingsStep.splitReportFinished();
			} finally {
				// final step: remove the temporary model
				workspaceModelClient.deleteModelFromWorkspace(modelName);
			}
		} catch (Exception e) {
			// Any exception from client creation through deletion ends here: the report is
			// cleared, an error with the exception message is shown, and the step's report view is
			// reset.
			UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_SPLITREPORT, e);
			config.setSplitReport(null);
			wizardCallbacks.showMessage(InteractiveWizardPanel.MessageType.ERROR,
					() -> WizardTools.createErrorMessage("create_split_report", modelSettingsStep.getKey(), e.getMessage()));
			modelSettingsStep.resetSplitReport();
		}
	}

	/**
	 * Copies eight settings values; the stopping criteria and the target are not read from the GUI
	 * here.
	 */
	private void fillConfigWithValuesFromGUI() {
		config.setSplitSearchMethod(modelSettingsStep.getSplitSearchMethod());
		config.setBisectionSamples(modelSettingsStep.getBisectionSamples());
		config.setMeasure(modelSettingsStep.getMeasure());
		config.setContinuousFilterThreshold(modelSettingsStep.getContFilterThreshold());
		config.setDiscreteFilterThreshold(modelSettingsStep.getDiscFilterThreshold());
		config.setBonferroniAdjustment(modelSettingsStep.getBonferroniAdjustment());
		config.setBonferroniMethod(modelSettingsStep.getBonferroniMethod());
		config.setSelectedColumns(modelSettingsStep.getSelectedColumns());
	}

}
