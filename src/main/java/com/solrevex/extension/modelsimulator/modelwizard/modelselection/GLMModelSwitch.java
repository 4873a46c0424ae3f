/*
 * Extends the simple model switch with a settings row holding a regularization checkbox and a
 * p-values checkbox. The p-values box can only be changed while regularization is off. The
 * superclass gets the generalized linear model label, the usage statistics name, two fixed
 * numbers, and the date and text switches. selectionChanged and initializeSelectionState keep the
 * boxes' enabled states in step with the switch, and getParameters turns the boxes into string
 * parameters.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Switch component for interacting with GLM model.
 */
public class GLMModelSwitch extends SimpleModelSwitch {

    private static final long serialVersionUID = -4633488119338807531L;

    private JCheckBox regularizationBox;
    private JCheckBox pValuesBox;

    /**
     * Constructor.
     *
     * @param modelType         the model type
     * @param usageStatsArgName usage stats argument name
     * @param dateSwitch        the date switch component
     * @param textSwitch        the text switch component
     * @param owner             the owner
     */
    GLMModelSwitch(ModelWizardProcessModel.ModelType modelType, String usageStatsArgName, SwitchComponent dateSwitch, TextHandlingSwitch textSwitch, ModelSelectionStep owner) {
        super(modelType, I18N.getGUILabel("model_explorer.wizard_results.generalized_linear_model.label"),
        usageStatsArgName, 200000, 1500, dateSwitch, textSwitch, owner);
        initGUI(usageStatsArgName);
    }

    /**
     * Initializes GUI elements.
     *
     * @param usageStatsArgName usage stats argument name
     */
    private void initGUI(final String usageStatsArgName) {
        regularizationBox = new JCheckBox(I18N.getGUILabel("model_explorer.glm_switch.regularization.label"), true);
        pValuesBox = new JCheckBox(I18N.getGUILabel("model_explorer.glm_switch.p_values.label"), false);
        JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        settingsPanel.setBackground(Color.WHITE);
        settingsPanel.add(regularizationBox);
        settingsPanel.add(Box.createHorizontalStrut(20));
        // The p-values box starts disabled because regularization starts ticked.
        pValuesBox.setEnabled(false);
        settingsPanel.add(pValuesBox);

        // Ticking regularization disables the p-values box but leaves its tick in place;
        // getParameters ignores that leftover tick.
        regularizationBox.addActionListener(e -> {
            pValuesBox.setEnabled(!regularizationBox.isSelected());
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "_regularization=" + regularizationBox.isSelected());
        });
        // This listener only logs, because the p-values value is read later by getParameters.
        pValuesBox.addActionListener(e -> UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "_pvalues=" + pValuesBox.isSelected()));
        addSettings(settingsPanel);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        super.selectionChanged(selected);
        // When the switch is re-selected, p-values is enabled again only if regularization is off,
        // the same rule the regularization listener applies.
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
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        super.initializeSelectionState(processModel);
        // These are the defaults after a new process model: regularization on, p-values off and
        // disabled.
        regularizationBox.setSelected(true);
        pValuesBox.setSelected(false);
        pValuesBox.setEnabled(false);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // Both keys are always present, and p_values is "true" only when regularization is off and
        // the p-values box is ticked. For example, regularization on with a leftover p-values tick
        // gives regularization=true and p_values=false.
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
