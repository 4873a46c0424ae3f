/*
 * Adds two GLM options beneath the standard model switch: a regularization checkbox, on by
 * default, and a p-values checkbox that can only be used while regularization is off. The
 * listeners keep that rule in the GUI and log each change under the usage statistics name.
 * getParameters turns the two boxes into the string parameters handed to the process model.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GLMModelSwitch extends SimpleModelSwitch {

    private static final long serialVersionUID = -4633488119338807531L;

    private JCheckBox regularizationBox;
    private JCheckBox pValuesBox;

    GLMModelSwitch(ModelWizardProcessModel.ModelType modelType, String usageStatsArgName, ModelSelectionStep owner) {
        super(modelType, "Generalized Linear Model (GLM)", usageStatsArgName, ModelSelectionStep.GLM_MAX_EXAMPLES, ModelSelectionStep.GLM_MAX_ATTRIBUTES, owner);
        initGUI(usageStatsArgName);
    }

    private void initGUI(String usageStatsArgName) {
        regularizationBox = new JCheckBox("Use Regularization", true);
        pValuesBox = new JCheckBox("Calculate p-Values", false);
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        settingsPanel.add(regularizationBox);
        settingsPanel.add(Box.createHorizontalStrut(30));

        // Starts disabled because regularization starts selected.
        pValuesBox.setEnabled(false);
        settingsPanel.add(pValuesBox);

        // Turning regularization on greys out the p-values box but leaves its checked state;
        // getParameters ignores that state while regularization is selected.
        regularizationBox.addActionListener(e -> {
            // disable the p-values when regularization is on
            pValuesBox.setEnabled(!regularizationBox.isSelected());
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "_" + "regularization" + "=" + regularizationBox.isSelected());
        });
        pValuesBox.addActionListener(e -> UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "_" + "pvalues" + "=" + pValuesBox.isSelected()));
        addSettings(settingsPanel);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        if (selected) {
            regularizationBox.setEnabled(true);
            if (!regularizationBox.isSelected()) {
                pValuesBox.setEnabled(true);
            }
        } else {
            regularizationBox.setEnabled(false);
            pValuesBox.setEnabled(false);
        }
    }

    @Override
    public void initializeSelectionState() {
        super.initializeSelectionState();
        // After the base reset, the boxes return to their defaults: regularization on, p-values
        // off and disabled.
        regularizationBox.setSelected(true);
        pValuesBox.setSelected(false);
        pValuesBox.setEnabled(false);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();

        // Example: regularization off with p-values checked gives regularization=false,
        // p_values=true; regularization on gives p_values=false whatever the p-values box shows.
        // Both keys are put in every case.
        if (regularizationBox.isSelected()) {
            parameters.put("regularization", "true");
            parameters.put("p_values", "false");
        } else {
            parameters.put("regularization", "false");
            if (pValuesBox.isSelected()) {
                parameters.put("p_values", "true");
            } else {
                parameters.put("p_values", "false");
            }
        }
        return parameters;

    }
}
