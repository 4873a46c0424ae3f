/*
 * Abstract panel that each model switch extends, reporting its model type, string parameters and
 * selected state, and resetting its selection and error label on request.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.util.Map;

import javax.swing.JPanel;

public abstract class ModelSwitch extends JPanel {

    public abstract ModelWizardProcessModel.ModelType getModelType();

    public abstract Map<String, String> getParameters();

    public abstract boolean isSelected();

    public abstract void initializeSelectionState();

    public abstract void clearErrorLabel();
}
