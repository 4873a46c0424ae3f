/*
 * Builds the three classification panels: a titled execution panel, a general panel with
 * data-preparation and general analysis switches, and a titled panel of model switches. The
 * constructor does all the work. It creates one date handling switch and one text handling switch
 * and passes those same two instances to every model switch, so all model switches read one shared
 * data-preparation state. Each data-preparation toggle writes its hint into the general panel's
 * single info area. The getters only return the fields, so every call on one generator yields the
 * same panel objects.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.tools.I18N;

/**
 * Generates the switches for classification.
 *
 */
public class ClassificationSwitchPanelGenerator implements ModelSwitchPanelGenerator {

    /**
     * Returned untouched by getExecutionPanel; this class adds nothing to it beyond the title.
     */
    private SwitchPanel classificationExecutionPanel = new SwitchPanel(EXECUTION_TITLE);
    /**
     * Holds the data-preparation switches and then the general analysis switches, in the order
     * they are added in the constructor.
     */
    private SwitchPanel classificationGeneralPanel = new SwitchPanel();
    private SwitchPanel classificationPanel = new SwitchPanel(MODELS_TITLE);

    /**
     * twoClass is forwarded only to the fast large margin and support vector machine switches; the
     * decision tree, random forest and gradient boosted tree switches get a fixed true in the same
     * argument position.
     */
    ClassificationSwitchPanelGenerator(ModelSelectionStep owner, boolean twoClass) {
        classificationGeneralPanel.setWidth(510);

        classificationGeneralPanel.addTitle(DATA_PREP_TITLE);

        classificationGeneralPanel.addSwitch(new NominalRemovalSwitch());
        DateHandlingSwitch dateHandlingSwitch = new DateHandlingSwitch();
        // The date, text and feature-engineering toggles all write to the general panel's one info
        // area, so the latest toggle decides the text. Turning any one of them off clears the
        // hint, even while another is still on.
        dateHandlingSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                classificationGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
            } else {
                classificationGeneralPanel.showInfoText(null);
            }
        });
        classificationGeneralPanel.addSwitch(dateHandlingSwitch);
        TextHandlingSwitch textHandlingSwitch = new TextHandlingSwitch();
        textHandlingSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                classificationGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.adding_columns.label"));
            } else {
                classificationGeneralPanel.showInfoText(null);
            }
        });
        classificationGeneralPanel.addSwitch(textHandlingSwitch);
        FeatureEngineeringSwitch featureEngineeringSwitch = new FeatureEngineeringSwitch();
        featureEngineeringSwitch.addListener((switchComponent, selected) -> {
            if (selected) {
                classificationGeneralPanel.showInfoText(I18N.getGUILabel("model_explorer.classification_switch.feature_engineering.label"));
            } else {
                classificationGeneralPanel.showInfoText(null);
            }
        });
        classificationGeneralPanel.addSwitch(featureEngineeringSwitch);

        classificationGeneralPanel.addTitle(GENERAL_TITLE);

        // Every model switch gets the same dateHandlingSwitch and textHandlingSwitch references
        // plus the owning step, so a change to either toggle is seen by all of them.
        SimpleModelSwitch classificationCorrelationSwitch = new SimpleModelSwitch(ModelType.CORRELATIONS,
                I18N.getGUILabel("model_explorer.classification_switch.correlation.label"),
                "classification_correlations", Integer.MAX_VALUE, 100, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationGeneralPanel.addSwitch(classificationCorrelationSwitch);
        SimpleModelSwitch classificationWeightsSwitch = new SimpleModelSwitch(ModelType.WEIGHTS,
                I18N.getGUILabel("model_explorer.classification_switch.weights.label"),
                "classification_weights", Integer.MAX_VALUE, 1500, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationGeneralPanel.addSwitch(classificationWeightsSwitch);
        // Unlike the other two general switches, this one passes 20000 instead of
        // Integer.MAX_VALUE as its first numeric argument.
        SimpleModelSwitch explainPredictionsSwitch = new SimpleModelSwitch(ModelType.EXPLAIN_PREDICTIONS,
                I18N.getGUILabel("model_explorer.classification_switch.explain.label"),
                "explain_predictions", 20000, 500, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationGeneralPanel.addSwitch(explainPredictionsSwitch);

        classificationGeneralPanel.addVerticalFiller();

        SimpleModelSwitch classificationNaiveBayesSwitch = new SimpleModelSwitch(ModelType.CLASSIFICATION_NB,
                I18N.getGUILabel("model_explorer.wizard_results.naive_bayes.label"),
                "classification_nb", Integer.MAX_VALUE, Integer.MAX_VALUE, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationPanel.addSwitch(classificationNaiveBayesSwitch);
        // GLMModelSwitch gets no translated label and no numeric arguments here, unlike the
        // SimpleModelSwitch calls around it.
        GLMModelSwitch classificationGLMSwitch = new GLMModelSwitch(ModelType.CLASSIFICATION_GLM, "classification_glm",
                dateHandlingSwitch, textHandlingSwitch, owner);
        classificationPanel.addSwitch(classificationGLMSwitch);
        SimpleModelSwitch classificationLRSwitch = new SimpleModelSwitch(ModelType.CLASSIFICATION_LR,
                I18N.getGUILabel("model_explorer.wizard_results.logistic_regression.label"),
                "classification_lr", 100000, 500, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationPanel.addSwitch(classificationLRSwitch);

        SettingsModelSwitch classificationFLMPanel = new SettingsModelSwitch(ModelType.CLASSIFICATION_FLM,
                I18N.getGUILabel("model_explorer.wizard_results.fast_large_margin.label"),
                "classification_flm", 200000, 10000, dateHandlingSwitch, textHandlingSwitch, owner, twoClass);
        classificationPanel.addSwitch(classificationFLMPanel);
        SimpleModelSwitch classificationDLSwitch = new SimpleModelSwitch(ModelType.CLASSIFICATION_DL,
                I18N.getGUILabel("model_explorer.wizard_results.deep_learning.label"),
                "classification_dl", 50000, 500, dateHandlingSwitch, textHandlingSwitch, owner);
        classificationPanel.addSwitch(classificationDLSwitch);
        // The tree-based switches pass true before their ModelSetting entries. Each ModelSetting
        // carries a key, a translated label and three numbers, and the "max_depth" entry repeats
        // the same ints 1, 100 and 20 for decision tree, random forest and gradient boosted trees.
        SettingsModelSwitch classificationDecisionTreePanel = new SettingsModelSwitch(ModelType.CLASSIFICATION_DT,
                I18N.getGUILabel("model_explorer.wizard_results.decision_tree.label"),
                "classification_dt", 100000, 5000, dateHandlingSwitch, textHandlingSwitch, owner, true, new ModelSetting("max_depth",
                I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"),
                1, 100, 20));
        classificationPanel.addSwitch(classificationDecisionTreePanel);
        SettingsModelSwitch classificationRandomForestPanel = new SettingsModelSwitch(ModelType.CLASSIFICATION_RF,
                I18N.getGUILabel("model_explorer.wizard_results.random_forest.label"),
                "classification_rf", 25000, 2500, dateHandlingSwitch, textHandlingSwitch, owner, true,
                new ModelSetting("no_trees", I18N.getGUILabel("model_explorer.classification_switch.number_trees.label"),
                        2, 500, 20),
                new ModelSetting("max_depth", I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"),
                        1, 100, 20));
        classificationPanel.addSwitch(classificationRandomForestPanel);
        // Gradient boosted trees has the only floating-point setting: learning_rate is given the
        // doubles 0.0, 1.0 and 0.01, while every other setting here uses ints.
        SettingsModelSwitch classificationGBTPanel = new SettingsModelSwitch(ModelType.CLASSIFICATION_GBT,
                I18N.getGUILabel("model_explorer.wizard_results.gradient_boosted_trees.label"),
                "classification_gbt", 25000, 2500, dateHandlingSwitch, textHandlingSwitch, owner, true,
                new ModelSetting("no_trees",
                        I18N.getGUILabel("model_explorer.classification_switch.number_trees.label"),
                        2, 500, 20),
                new ModelSetting("max_depth", I18N.getGUILabel("model_explorer.classification_switch.max_depth.label"),
                        1, 100, 20),
                new ModelSetting("learning_rate",
                        I18N.getGUILabel("model_explorer.classification_switch.learning_rate.label"),
                        0.0d, 1.0d, 0.01d));
        classificationPanel.addSwitch(classificationGBTPanel);
        // Like the fast large margin switch, the support vector machine switch takes twoClass from
        // the constructor and has no ModelSetting entries.
        SettingsModelSwitch classificationSVMPanel = new SettingsModelSwitch(ModelType.CLASSIFICATION_SVM,
                I18N.getGUILabel("model_explorer.wizard_results.support_vector_machine.label"),
                "classification_svm", 5000, 7500, dateHandlingSwitch, textHandlingSwitch, owner, twoClass);
        classificationPanel.addSwitch(classificationSVMPanel);
        classificationPanel.addVerticalFiller();
    }

    /**
     * Each getter returns the instance created once per generator, so callers that change a panel
     * change what later calls return.
     */
    @Override
    public SwitchPanel getExecutionPanel() {
        return classificationExecutionPanel;
    }

    @Override
    public SwitchPanel getGeneralPanel() {
        return classificationGeneralPanel;
    }

    @Override
    public SwitchPanel getModelPanel() {
        return classificationPanel;
    }
}
