/*
 * Extends the model switch with a row of tunable parameters and an optional automatic optimization
 * checkbox. The constructor builds one control per setting by type, keeps it in a map for reading
 * and resetting, and lists every manual control so they can be enabled or disabled together. The
 * switch selection, the checkbox and a reset through initializeSelectionState all drive that
 * shared enabled state. getParameters turns the current values into string pairs, with an auto
 * entry always present.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;

import java.awt.Color;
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

/**
 * A switch that can handle parameters for auto model optimization
 *
 */
public class SettingsModelSwitch extends SimpleModelSwitch {

	private static final long serialVersionUID = 3931325680220023293L;
	/**
	 * Built even when automatic optimization is not offered, because selectionChanged calls
	 * setEnabled on it unconditionally; it is only added to the panel when offered.
	 */
	private JCheckBox autoOptimizeBox;

	/**
	 * Type 0 settings map to a JCheckBox and types 1 and 2 to a JSpinner; the casts in
	 * initializeSelectionState and getParameters rely on this pairing.
	 */
	private Map<ModelSetting, JComponent> allSettings = new HashMap<>();
	/**
	 * Holds labels as well as value controls, so the whole manual row greys out together; the
	 * automatic checkbox is not in it.
	 */
	private List<Component> allNonAutoOptimizeComponents = new LinkedList<>();
	private boolean isAutoOptimize;

	public static final int PARAMETERS_GAP = 20;

	SettingsModelSwitch(ModelWizardProcessModel.ModelType modelType, String labelText, String usageStatsArgName, int maxExamples,
			int maxAttributes, SwitchComponent dateSwitch,
			TextHandlingSwitch textSwitch, ModelSelectionStep owner, boolean isAutoOptimize, ModelSetting... settings) {
		super(modelType, labelText, usageStatsArgName, maxExamples, maxAttributes, dateSwitch, textSwitch, owner);
		// Must be assigned before initGUI reads it; initGUI runs here, after the superclass
		// constructor, when the map and list field initializers have already run.
		this.isAutoOptimize = isAutoOptimize;
		initGUI(usageStatsArgName, settings);
	}

	private void initGUI(String usageStatsArgName, ModelSetting... settings) {
		autoOptimizeBox = new JCheckBox(I18N.getGUILabel("model_explorer.settings_switch.automatic.label"), true);
		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		settingsPanel.setBackground(Color.WHITE);

		if (isAutoOptimize) {
			settingsPanel.add(autoOptimizeBox);
			settingsPanel.add(Box.createHorizontalStrut(PARAMETERS_GAP));
		}

		// setting types: 0 = boolean, 1 = integer, 2 = double
		for (ModelSetting setting : settings) {
			if (setting.getType() == 0) {
				JCheckBox valueBox = new JCheckBox(setting.getName(), setting.getStartValueBoolean());
				allSettings.put(setting, valueBox);
				settingsPanel.add(valueBox);
				allNonAutoOptimizeComponents.add(valueBox);
			} else if (setting.getType() == 1) {
				JLabel valueLabel = new JLabel(setting.getName() + ": ");
				settingsPanel.add(valueLabel);
				allNonAutoOptimizeComponents.add(valueLabel);
				JSpinner valueSpinner = new JSpinner(
						new SpinnerNumberModel(setting.getStartValueInt(), setting.getMinInt(), setting.getMaxInt(), 1));
				allSettings.put(setting, valueSpinner);
				settingsPanel.add(valueSpinner);
				allNonAutoOptimizeComponents.add(valueSpinner);
			} else if (setting.getType() == 2) {
				JLabel valueLabel = new JLabel(setting.getName() + ": ");
				settingsPanel.add(valueLabel);
				allNonAutoOptimizeComponents.add(valueLabel);
				JSpinner valueSpinner = new JSpinner(new SpinnerNumberModel(setting.getStartValueDouble(), setting.getMinDouble(),
						setting.getMaxDouble(), 0.1));
				allSettings.put(setting, valueSpinner);
				settingsPanel.add(valueSpinner);
				allNonAutoOptimizeComponents.add(valueSpinner);
			}
			// A type outside 0 to 2 gets no control or map entry, so it is absent from
			// getParameters, but the gap is still added.
			settingsPanel.add(Box.createHorizontalStrut(PARAMETERS_GAP));

		}

		if (isAutoOptimize) {
			// Ticking the box disables every manual control and clearing it enables them; each
			// toggle is logged as the usage name plus _automatic, e.g.
			// regression_gbt_automatic=false.
			autoOptimizeBox.addActionListener(e -> {
				for (Component component : allNonAutoOptimizeComponents) {
					component.setEnabled(!autoOptimizeBox.isSelected());
				}
				UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
						usageStatsArgName + "_automatic=" + autoOptimizeBox.isSelected());
			});
		}

		addSettings(settingsPanel);

	}

	@Override
	protected void selectionChanged(boolean selected) {
		// After the superclass notifies listeners, the checkbox follows the switch; manual
		// controls are editable only while the switch is on and, where automatic optimization is
		// offered, the box is cleared.
		super.selectionChanged(selected);
		autoOptimizeBox.setEnabled(selected);
		if (selected) {
			for (Component component : allNonAutoOptimizeComponents) {
				if (isAutoOptimize) {
					component.setEnabled(!autoOptimizeBox.isSelected());
				} else {
					component.setEnabled(true);
				}
			}
		} else {
			for (Component component : allNonAutoOptimizeComponents) {
				component.setEnabled(false);
			}
		}
	}

	@Override
	public void initializeSelectionState(ModelWizardProcessModel processModel) {
		super.initializeSelectionState(processModel);

		if (isAutoOptimize) {
			// setSelected on a JCheckBox fires no ActionEvent, so the enabled state is applied by
			// hand here and no usage entry is logged.
			autoOptimizeBox.setSelected(true);
			for (Component component : allNonAutoOptimizeComponents) {
				component.setEnabled(!autoOptimizeBox.isSelected());
			}
		} else {
			for (Component component : allNonAutoOptimizeComponents) {
				component.setEnabled(true);
			}
		}

		// Restores every control to its setting's start value.
		for (ModelSetting setting : allSettings.keySet()) {
			if (setting.getType() == 0) {
				JCheckBox settingComponent = (JCheckBox) allSettings.get(setting);
				settingComponent.setSelected(setting.getStartValueBoolean());
			} else if (setting.getType() == 1) {
				JSpinner settingComponent = (JSpinner) allSettings.get(setting);
				settingComponent.setValue(setting.getStartValueInt());
			} else if (setting.getType() == 2) {
				JSpinner settingComponent = (JSpinner) allSettings.get(setting);
				settingComponent.setValue(setting.getStartValueDouble());
			}
		}

	}

	@Override
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<>();
		// "auto" is "true" only when automatic optimization is offered and ticked; otherwise it is
		// "false".
		if (isAutoOptimize) {
			if (autoOptimizeBox.isSelected()) {
				parameters.put("auto", "true");
			} else {
				parameters.put("auto", "false");
			}
		} else {
			parameters.put("auto", "false");
		}

		// Manual values are written even while auto is true; checkboxes yield "true" or "false"
		// and spinners their current value as text.
		for (ModelSetting setting : allSettings.keySet()) {
			if (setting.getType() == 0) {
				JCheckBox settingComponent = (JCheckBox) allSettings.get(setting);
				parameters.put(setting.getParameterKey(), "" + settingComponent.isSelected());
			} else if (setting.getType() == 1) {
				JSpinner settingComponent = (JSpinner) allSettings.get(setting);
				parameters.put(setting.getParameterKey(), settingComponent.getValue().toString());
			} else if (setting.getType() == 2) {
				JSpinner settingComponent = (JSpinner) allSettings.get(setting);
				parameters.put(setting.getParameterKey(), settingComponent.getValue().toString());
			}
		}

		return parameters;
	}

}
