package com.solrevex.extension.modelsimulator.ui.switches;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.util.Map;

import javax.swing.JPanel;

/**
 * One switch of the model selection step: a model type or a setting, identified by its switch ID.
 * getParameters may return null, in which case no parameters are recorded for it.
 */
public abstract class SwitchComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	public abstract Object getSwitchID();

	public abstract Map<String, String> getParameters();

	public abstract boolean isSelected();

	public abstract void initializeSelectionState(ModelWizardProcessModel processModel);

	public abstract void clearErrorLabel();
}
