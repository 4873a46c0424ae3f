/*
 * Contract for the per-task builders from which ModelSelectionStep takes its execution, general
 * and model switch panels, plus shared section titles.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.ui.switches.SwitchPanel;
import com.solrevex.tools.I18N;

public interface ModelSwitchPanelGenerator {

	/**
	 * Interface fields are implicitly static, so these labels are looked up once, when the
	 * interface is initialized.
	 */
	String EXECUTION_TITLE = I18N.getGUILabel("model_explorer.model_switch.execution.label");
	String DATA_PREP_TITLE = I18N.getGUILabel("model_explorer.model_switch.data_prep.label");
	String GENERAL_TITLE = I18N.getGUILabel("model_explorer.model_switch.general.label");
	String MODELS_TITLE = I18N.getGUILabel("model_explorer.model_switch.models.label");

	SwitchPanel getExecutionPanel();

	SwitchPanel getGeneralPanel();

	SwitchPanel getModelPanel();
}
