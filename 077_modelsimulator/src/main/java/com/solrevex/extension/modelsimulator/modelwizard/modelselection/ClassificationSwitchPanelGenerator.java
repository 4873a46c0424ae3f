/*
 * Builds the two switch panels shown for a classification task: a general panel with the column
 * correlation and column importance switches, and a model panel with one switch per classifier.
 * All switches are created and added in the constructor, so the panels returned by the getters are
 * complete once the object exists. Their top-to-bottom order is the order of the addSwitch calls.
 * The owner step is handed to every switch, and the row and column caps come from
 * ModelSelectionStep constants.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

public class ClassificationSwitchPanelGenerator implements ModelSwitchPanelGenerator {

    private ModelSwitchPanel classificationGeneralPanel = new ModelSwitchPanel(GENERAL_NAME);
    private ModelSwitchPanel classificationPanel = new ModelSwitchPanel(MODELS_NAME);

    /**
     * twoClass decides whether the Logistic Regression switch exists at all; ModelSelectionStep
     * passes whether the process model has a positive class defined.
     */
    ClassificationSwitchPanelGenerator(ModelSelectionStep owner, boolean twoClass) {
        SimpleModelSwitch classificationCorrelationSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CORRELATIONS,
                "Correlations between Columns", "classification_correlations",  Integer.MAX_VALUE, ModelSelectionStep.CORRELATIONS_MAX_ATTRIBUTES, owner);
        classificationGeneralPanel.addSwitch(classificationCorrelationSwitch);
        SimpleModelSwitch classificationWeightsSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.WEIGHTS, "Importance of Columns", "classification_weights", Integer.MAX_VALUE, ModelSelectionStep.WEIGHTS_MAX_ATTRIBUTES, owner);
        classificationGeneralPanel.addSwitch(classificationWeightsSwitch);
        // The filler has to follow the last switch, because it sets the panel's shared weighty to
        // 1 and any later row would inherit that.
        classificationGeneralPanel.addVerticalFiller();

        SimpleModelSwitch classificationNaiveBayesSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_NB, "Naive Bayes", "classification_nb", Integer.MAX_VALUE, Integer.MAX_VALUE, owner);
        classificationPanel.addSwitch(classificationNaiveBayesSwitch);

        GLMModelSwitch classificationGLMSwitch = new GLMModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_GLM, "classification_glm", owner);
        classificationPanel.addSwitch(classificationGLMSwitch);

        // Example: with a positive class set, the model panel lists Naive Bayes, GLM, Logistic
        // Regression, Deep Learning, Decision Tree, Random Forest and Gradient Boosted Trees in
        // that order; without it, the same list minus Logistic Regression.
        if (twoClass) {
            SimpleModelSwitch classificationLRSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_LR, "Logistic Regression", "classification_lr", ModelSelectionStep.LR_MAX_EXAMPLES, ModelSelectionStep.LR_MAX_ATTRIBUTES, owner);
            classificationPanel.addSwitch(classificationLRSwitch);
        }

        SimpleModelSwitch classificationDLSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_DL, "Deep Learning", "classification_dl", ModelSelectionStep.DEEP_LEARNING_MAX_EXAMPLES, ModelSelectionStep.DEEP_LEARNING_MAX_ATTRIBUTES, owner);
        classificationPanel.addSwitch(classificationDLSwitch);

        // The tree switches take an example cap from a constant and Integer.MAX_VALUE in the
        // attribute position, and each ModelSetting gets its parameter key, display text and three
        // numbers passed through unchanged.
        SettingsModelSwitch classificationDecisionTreePanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_DT, "Decision Tree", "classification_dt", ModelSelectionStep.DECISION_TREE_MAX_EXAMPLES, Integer.MAX_VALUE, owner, true,
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        classificationPanel.addSwitch(classificationDecisionTreePanel);

        SettingsModelSwitch classificationRandomForestPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_RF, "Random Forest", "classification_rf", ModelSelectionStep.RF_MAX_EXAMPLES, Integer.MAX_VALUE, owner, true,
                new ModelSetting("no_trees", "Number of Trees", 2, 500, 20),
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        classificationPanel.addSwitch(classificationRandomForestPanel);

        SettingsModelSwitch classificationGBTPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.CLASSIFICATION_GBT, "Gradient Boosted Trees (XGBoost)", "classification_gbt", ModelSelectionStep.GBT_MAX_EXAMPLES, Integer.MAX_VALUE, owner, true,
                new ModelSetting("no_trees", "Number of Trees", 2, 500, 20),
                new ModelSetting("max_depth", "Maximal Depth", 1, 100, 20));
        classificationPanel.addSwitch(classificationGBTPanel);

        classificationPanel.addVerticalFiller();
    }

    @Override
    public ModelSwitchPanel getGeneralPanel() {
        return classificationGeneralPanel;
    }

    @Override
    public ModelSwitchPanel getModelPanel() {
        return classificationPanel;
    }
}
