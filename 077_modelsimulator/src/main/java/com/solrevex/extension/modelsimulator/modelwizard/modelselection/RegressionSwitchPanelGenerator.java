/*
 * Assembles the switch panels for regression tasks. The general panel holds correlation and
 * column-importance switches. The model panel holds GLM, deep learning, decision tree, random
 * forest and gradient boosted tree switches. Each switch gets limits on example and attribute
 * counts; these decide whether it starts on and whether it warns about long computation. Every
 * switch reports back to the owning step. The getters return the instances built here.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

public class RegressionSwitchPanelGenerator implements ModelSwitchPanelGenerator {
    private ModelSwitchPanel regressionGeneralPanel;
    private ModelSwitchPanel regressionPanel;

    RegressionSwitchPanelGenerator(ModelSelectionStep owner) {
        this.regressionGeneralPanel = new ModelSwitchPanel("General");
        this.regressionPanel = new ModelSwitchPanel("Models");

        SimpleModelSwitch regressionCorrelationSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CORRELATIONS, "Correlations between Columns", "regression_correlations", Integer.MAX_VALUE, 100, owner);
        this.regressionGeneralPanel.addSwitch(regressionCorrelationSwitch);

        // Weights use a 500-attribute limit while correlations use 100, so data with 300 columns
        // starts with weights on but correlations off.
        SimpleModelSwitch regressionWeightsSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.WEIGHTS, "Importance of Columns", "regression_weights", Integer.MAX_VALUE, 500, owner);
        this.regressionGeneralPanel.addSwitch(regressionWeightsSwitch);
        this.regressionGeneralPanel.addVerticalFiller();

        GLMModelSwitch regressionGLMSwitch = new GLMModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_GLM, "regression_glm", owner);
        this.regressionPanel.addSwitch(regressionGLMSwitch);

        // Deep learning is the only model here limited on both axes. 60000 rows or 600 columns
        // each turn it off at start.
        SimpleModelSwitch regressionDeepLearningSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_DL, "Deep Learning", "regression_dl", 50000, 500, owner);
        this.regressionPanel.addSwitch(regressionDeepLearningSwitch);

        // Auto-optimize is true, so the depth spinner starts disabled behind the checked optimize
        // box. It becomes editable only after the user unchecks that box.
        SettingsModelSwitch regressionDecisionTreePanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_DT, "Decision Tree", "regression_dt", 100000, Integer.MAX_VALUE, owner, true,
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        this.regressionPanel.addSwitch(regressionDecisionTreePanel);

        // Random forest and gradient boosted trees share the 25000-example limit. With 30000 rows,
        // both start switched off and warn when switched on.
        SettingsModelSwitch regressionRandomForestPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_RF, "Random Forest", "regression_rf", 25000, Integer.MAX_VALUE, owner, true,
                new ModelSetting("no_trees", "Number of Trees", 2, 500, 20),
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        this.regressionPanel.addSwitch(regressionRandomForestPanel);

        SettingsModelSwitch regressionGBTPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.REGRESSION_GBT, "Gradient Boosted Trees (XGBoost)", "regression_gbt", 25000, Integer.MAX_VALUE, owner, true,
                new ModelSetting("no_trees", "Number of Trees", 2, 500, 20),
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        this.regressionPanel.addSwitch(regressionGBTPanel);
        this.regressionPanel.addVerticalFiller();
    }

    @Override
    public ModelSwitchPanel getGeneralPanel() {
        return this.regressionGeneralPanel;
    }

    @Override
    public ModelSwitchPanel getModelPanel() {
        return this.regressionPanel;
    }
}
