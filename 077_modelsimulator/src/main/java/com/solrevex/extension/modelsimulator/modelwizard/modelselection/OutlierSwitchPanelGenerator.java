/*
 * Builds the two switch panels offered for outlier detection: a general panel with a correlations
 * switch, and a model panel with distance-based and local outlier factor switches, all reporting
 * to the owning step. The panels are created once in the constructor, and the getters return those
 * same instances on every call.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

public class OutlierSwitchPanelGenerator implements ModelSwitchPanelGenerator {
    private ModelSwitchPanel outlierGeneralPanel;
    private ModelSwitchPanel outlierPanel;

    OutlierSwitchPanelGenerator(ModelSelectionStep owner) {
        outlierGeneralPanel = new ModelSwitchPanel("General");
        outlierPanel = new ModelSwitchPanel("Models");

        // With Integer.MAX_VALUE as the example limit, in practice only the 100-attribute limit
        // decides whether this switch starts off and shows the long-computation warning.
        SimpleModelSwitch outlierCorrelationSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.CORRELATIONS, "Correlations between Columns",
                "outlier_correlations", Integer.MAX_VALUE, 100, owner);
        this.outlierGeneralPanel.addSwitch(outlierCorrelationSwitch);
        this.outlierGeneralPanel.addVerticalFiller();

        // Passing false for auto-optimize hides the optimize checkbox, so the percentage spinner
        // is editable whenever the switch is on, and getParameters reports auto=false.
        SettingsModelSwitch outlierDistancesPanel = new SettingsModelSwitch(ModelWizardProcessModel.ModelType.OUTLIERS_DISTANCE, "Distance-based Outlier Detection",
                "outlier_distance", Integer.MAX_VALUE, Integer.MAX_VALUE, owner, false,
                new ModelSetting("percentage", "Percentage of Outliers", 1, 100, 1));
        this.outlierPanel.addSwitch(outlierDistancesPanel);

        // Example: data with 6000 rows and 80 columns exceeds the 5000-row limit, so this switch
        // starts off and warns when turned on.
        SimpleModelSwitch outlierLOFSwitch = new SimpleModelSwitch(ModelWizardProcessModel.ModelType.OUTLIERS_LOF, "Local Outlier Factors",
                "outlier_lof", 5000, 100, owner);
        this.outlierPanel.addSwitch(outlierLOFSwitch);
        this.outlierPanel.addVerticalFiller();
    }


    @Override
    public ModelSwitchPanel getGeneralPanel() {
        return this.outlierGeneralPanel;
    }

    @Override
    public ModelSwitchPanel getModelPanel() {
        return this.outlierPanel;
    }
}
