/*
 * A model switch that adds a row of extra settings below the on/off button: a checkbox per boolean
 * setting and a labelled spinner per integer setting, optionally preceded by an "Automatically
 * Optimize" checkbox. initGUI builds the components once and records them in allSettings.
 * getParameters reads them back, and initializeSelectionState resets them to each setting's start
 * value. The manual settings are editable only while the switch is on and, when auto-optimize is
 * offered, the optimize box is unchecked.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SettingsModelSwitch extends SimpleModelSwitch {
    private static final long serialVersionUID = 3931325680220023293L;
    /**
     * Created even when auto-optimize is not offered. In that case it is never added to the panel,
     * and getParameters ignores it.
     */
    private JCheckBox autoOptimizeBox;
    private boolean isAutoOptimize;
    /**
     * Maps each setting to its checkbox or spinner. Because this is a HashMap, parameters are read
     * and reset in no fixed order.
     */
    private Map<ModelSetting,JComponent> allSettings = new HashMap<>();
    /**
     * Every label, checkbox and spinner that auto-optimize greys out. The optimize box itself is
     * never added to this list.
     */
    private List<Component> allNonAutoOptimizeComponents = new LinkedList<>();

    /**
     * Constructs a special model switch with an auto optimize flag and some additional model settings.
     * */
    SettingsModelSwitch(ModelWizardProcessModel.ModelType modelType, String labelText, String usageStatsArgName, int maxExamples, int maxAttributes, ModelSelectionStep owner, boolean isAutoOptimize, ModelSetting... settings) {
        super(modelType, labelText, usageStatsArgName, maxExamples, maxAttributes, owner);
        this.isAutoOptimize = isAutoOptimize;
        initGUI(usageStatsArgName, settings);
    }

    private void initGUI(String usageStatsArgName, ModelSetting... settings) {
        this.autoOptimizeBox = new JCheckBox("Automatically Optimize", true);

        JPanel deepLearningSettings = new JPanel(new FlowLayout(0));
        if (isAutoOptimize) {
            deepLearningSettings.add(autoOptimizeBox);
            deepLearningSettings.add(Box.createHorizontalStrut(30));
        }

        // setting type 0 is a boolean setting, type 1 an integer setting
        for (ModelSetting setting: settings) {
            // A setting whose type is neither 0 nor 1 gets no component and no parameter, only the
            // trailing strut.
            if (setting.getType() == 0) {
                JCheckBox valueBox = new JCheckBox(setting.getName(), setting.getStartValueBoolean());
                this.allSettings.put(setting, valueBox);
                deepLearningSettings.add(valueBox);
                this.allNonAutoOptimizeComponents.add(valueBox);
            } else if (setting.getType() == 1) {
                JLabel valueLabel = new JLabel(setting.getName() + ": ");
                deepLearningSettings.add(valueLabel);
                this.allNonAutoOptimizeComponents.add(valueLabel);

                JSpinner valueSpinner = new JSpinner(new SpinnerNumberModel(setting.getStartValueInt(), setting.getMinInt(), setting.getMaxInt(), 1));
                this.allSettings.put(setting, valueSpinner);
                deepLearningSettings.add(valueSpinner);
                this.allNonAutoOptimizeComponents.add(valueSpinner);
            }

            deepLearningSettings.add(Box.createHorizontalStrut(30));
        }

        if (isAutoOptimize) {
            // Checking the box disables all manual settings and unchecking enables them. The
            // choice is then logged with an "_automatic" suffix, e.g.
            // "regression_dt_automatic=false".
            autoOptimizeBox.addActionListener(e -> {
                for (Component component: this.allNonAutoOptimizeComponents) {
                    component.setEnabled(!autoOptimizeBox.isSelected());
                }
                UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "_automatic=" + autoOptimizeBox.isSelected());
            });
        }
        addSettings(deepLearningSettings);
    }

    @Override
    protected void selectionChanged(boolean selected) {
        this.autoOptimizeBox.setEnabled(selected);
        // When the switch turns on, the manual settings follow the optimize box: they stay
        // disabled while it is checked and become editable otherwise. Turning the switch off
        // disables them all.
        if (selected) {
            for (Component component: this.allNonAutoOptimizeComponents) {
                if (isAutoOptimize) {
                    component.setEnabled(!autoOptimizeBox.isSelected());
                } else {
                    component.setEnabled(true);
                }
            }
        } else {
            for (Component component: this.allNonAutoOptimizeComponents) {
                component.setEnabled(false);
            }
        }
    }

    @Override
    public void initializeSelectionState() {
        // The base class first sets the switch from the data-size limits. The optimize box is then
        // rechecked and every setting restored to its start value, which discards user edits.
        super.initializeSelectionState();
        if (isAutoOptimize) {
            this.autoOptimizeBox.setSelected(true);
            for (Component component: this.allNonAutoOptimizeComponents) {
                component.setEnabled(!autoOptimizeBox.isSelected());
            }
        } else {
            for (Component component: this.allNonAutoOptimizeComponents) {
                component.setEnabled(true);
            }
        }

        for (ModelSetting setting: this.allSettings.keySet()) {
            if (setting.getType() == 0) {
                JCheckBox settingComponent = (JCheckBox)this.allSettings.get(setting);
                settingComponent.setSelected(setting.getStartValueBoolean());
            } else if (setting.getType() == 1) {
                JSpinner settingComponent = (JSpinner)this.allSettings.get(setting);
                settingComponent.setValue(setting.getStartValueInt());
            }
        }
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // The "auto" key is always present. It is "true" only when the optimize box is offered and
        // checked.
        if (isAutoOptimize) {
            if (this.autoOptimizeBox.isSelected()) {
                parameters.put("auto", "true");
            } else {
                parameters.put("auto", "false");
            }
        } else {
            parameters.put("auto", "false");
        }

        for (ModelSetting setting: this.allSettings.keySet()) {
            if (setting.getType() == 0) {
                JCheckBox settingComponent = (JCheckBox)this.allSettings.get(setting);
                parameters.put(setting.getParameterKey(), settingComponent.isSelected() + "");
            } else if (setting.getType() == 1) {
                JSpinner settingComponent = (JSpinner)this.allSettings.get(setting);
                // Spinner values are written as text, e.g. "20"; boolean settings become "true" or
                // "false".
                parameters.put(setting.getParameterKey(), settingComponent.getValue().toString());
            }
        }
        return parameters;
    }
}
