/*
 * Builds the three switch panels the model selection step shows for a regression task and hands
 * them out through the getters. The constructor fills the general panel with data preparation
 * switches and general analyses, and the model panel with one switch per regression learner;
 * nothing is added to the execution panel here. The date and text handling switches are created
 * first and passed into every model switch, so each model counts attributes with those options in
 * mind when deciding whether to warn. All switches share the same owning step, which they ask for
 * data sizes and tell about selection changes.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.tools.I18N;

/**
 * Creates the regression tiles for Model Selection step
 *
 */
public class RegressionSwitchPanelGenerator implements ModelSwitchPanelGenerator {

	/**
	 * Only titled here; the constructor adds no switches to this panel.
	 */
	private SwitchPanel regressionExecutionPanel = new SwitchPanel(EXECUTION_TITLE); // execution panel
	private SwitchPanel regressionGeneralPanel = new SwitchPanel(); // general panel
	private SwitchPanel regressionPanel = new SwitchPanel(MODELS_TITLE); // panel with models

	/**
	 * Create panels for regression
	 *
	 * @param owner the model selection step owning the switches
	 */
	RegressionSwitchPanelGenerator(ModelSelectionStep owner) {

		// GENERAL PANEL
		regressionGeneralPanel.setWidth(510);
		// The preparation switches are built first because the date and text switches are
		// constructor arguments of every model switch below.
		regressionGeneralPanel.addTitle(DATA_PREP_TITLE);
		regressionGeneralPanel.addSwitch(new NominalRemovalSwitch());
		DateHandlingSwitch dateHandlingSwitch = new DateHandlingSwitch();
		// The panel shows one info text at a time, so whichever of the three preparation switches
		// was toggled last decides the text, and turning any of them off clears it.
		dateHandlingSwitch.addListener((switchComponent, selected) -> {
			if (selected) {
				regressionGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
			} else {
				regressionGeneralPanel.showInfoText(null);
			}
		});
		regressionGeneralPanel.addSwitch(dateHandlingSwitch);
		TextHandlingSwitch textHandlingSwitch = new TextHandlingSwitch();
		textHandlingSwitch.addListener((switchComponent, selected) -> {
			if (selected) {
				regressionGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
			} else {
				regressionGeneralPanel.showInfoText(null);
			}
		});
		regressionGeneralPanel.addSwitch(textHandlingSwitch);
		FeatureEngineeringSwitch featureEngineeringSwitch = new FeatureEngineeringSwitch();
		featureEngineeringSwitch.addListener((switchComponent, selected) -> {
			if (selected) {
				regressionGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.feature_engineering.label"));
			} else {
				regressionGeneralPanel.showInfoText(null);
			}
		});
		regressionGeneralPanel.addSwitch(featureEngineeringSwitch);

		regressionGeneralPanel.addTitle(GENERAL_TITLE);
		// Arguments are max examples, then max attributes: an example limit of Integer.MAX_VALUE
		// leaves in effect only the attribute check, so 100 or more attributes start this switch
		// off and warn when it is turned on.
		SimpleModelSwitch regressionCorrelationSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CORRELATIONS,
				I18N.getGUILabel("model_explorer.classification_switch.correlation.label"), "regression_correlations", Integer.MAX_VALUE,
				100, dateHandlingSwitch, textHandlingSwitch, owner);
		regressionGeneralPanel.addSwitch(regressionCorrelationSwitch);
		SimpleModelSwitch regressionWeightsSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.WEIGHTS,
				I18N.getGUILabel("model_explorer.classification_switch.weights.label"), "regression_weights", Integer.MAX_VALUE,
				1500, dateHandlingSwitch, textHandlingSwitch, owner);
		regressionGeneralPanel.addSwitch(regressionWeightsSwitch);
		// Limited on both counts: 20000 or more examples, or 500 or more attributes, start the
		// switch off and show the warning when it is turned on.
		SimpleModelSwitch explainPredictionsSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.EXPLAIN_PREDICTIONS,
				I18N.getGUILabel("model_explorer.classification_switch.explain.label"), "explain_predictions", 20000, 500, dateHandlingSwitch,
				textHandlingSwitch, owner);
		regressionGeneralPanel.addSwitch(explainPredictionsSwitch);
		regressionGeneralPanel.addVerticalFiller();

		// REGRESSION PANEL
		GLMModelSwitch regressionGLMSwitch = new GLMModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_GLM, "regression_glm",
				dateHandlingSwitch, textHandlingSwitch,
				owner);
		regressionPanel.addSwitch(regressionGLMSwitch);
		SimpleModelSwitch regressionDeepLearningSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_DL,
				I18N.getGUILabel("model_explorer.wizard_results.deep_learning.label"), "regression_dl", 50000, 500, dateHandlingSwitch, textHandlingSwitch, owner);
		regressionPanel.addSwitch(regressionDeepLearningSwitch);
		// The true offers the automatic optimization checkbox; each ModelSetting becomes a manual
		// control that can only be edited while that box is cleared.
		SettingsModelSwitch regressionDecisionTreePanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_DT,
				I18N.getGUILabel("model_explorer.wizard_results.decision_tree.label"), "regression_dt", 100000, 5000, dateHandlingSwitch, textHandlingSwitch,
				owner, true,
				new ModelSetting("max_depth", I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"), 1, 100, 20));
		regressionPanel.addSwitch(regressionDecisionTreePanel);
		SettingsModelSwitch regressionRandomForestPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_RF,
				I18N.getGUILabel("model_explorer.wizard_results.random_forest.label"), "regression_rf", 25000, 2500, dateHandlingSwitch, textHandlingSwitch,
				owner, true,
				new ModelSetting("no_trees", I18N.getGUILabel("model_explorer.classification_switch.number_trees.label"), 2, 500, 20),
				new ModelSetting("max_depth", I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"), 1, 100, 20));
		regressionPanel.addSwitch(regressionRandomForestPanel);
		SettingsModelSwitch regressionGBTPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_GBT,
				I18N.getGUILabel("model_explorer.wizard_results.gradient_boosted_trees.label"), "regression_gbt", 25000, 2500, dateHandlingSwitch,
				textHandlingSwitch, owner, true,
				new ModelSetting("no_trees", I18N.getGUILabel("model_explorer.classification_switch.number_trees.label"), 2, 500,
						20), new ModelSetting("max_depth",
						I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"), 1, 100, 20),
				new ModelSetting("learning_rate",
						I18N.getGUILabel("model_explorer.classification_switch.learning_rate.label"), 0.0, 1.0, 0.01));
		regressionPanel.addSwitch(regressionGBTPanel);
		// With no ModelSetting arguments the SVM switch shows only the automatic checkbox, and its
		// parameters hold only the auto entry.
		SettingsModelSwitch regressionSVMPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_SVM,
				I18N.getGUILabel("model_explorer.wizard_results.support_vector_machine.label"), "regression_svm", 5000, 7500,
				dateHandlingSwitch, textHandlingSwitch, owner, true);
		regressionPanel.addSwitch(regressionSVMPanel);
		regressionPanel.addVerticalFiller();

	}

	/**
	 * Each getter returns the same instance built in the constructor, so user choices persist
	 * between calls.
	 */
	@Override
	public SwitchPanel getExecutionPanel() {
		return regressionExecutionPanel;
	}

	@Override
	public SwitchPanel getGeneralPanel() {
		return regressionGeneralPanel;
	}

	@Override
	public SwitchPanel getModelPanel() {
		return regressionPanel;
	}

}
