/*
 * Supplies the general and model switch panels that ModelSelectionStep places side by side.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

public interface ModelSwitchPanelGenerator {
    String GENERAL_NAME = "General";
    String MODELS_NAME = "Models";

    ModelSwitchPanel getGeneralPanel();
    ModelSwitchPanel getModelPanel();
}
