/*
 * Titled column of model switches laid out with a GridBagLayout, which also keeps the list of
 * added switches so the step can query and reset them together. Rows are built by changing one
 * shared GridBagConstraints, so each add depends on the values left by the one before.
 * updateModelSettings is where switch choices reach the process model.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ModelSwitchPanel extends JPanel {

    private static final long serialVersionUID = 6085331287065594189L;
    /**
     * Shared by every add call; fields a call does not set, such as weighty, carry over to later
     * rows.
     */
    private GridBagConstraints constraints = new GridBagConstraints();
    private List<ModelSwitch> allSwitches = new LinkedList<>();

    ModelSwitchPanel(String name) {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.WEST;

        JLabel generalRegressionLabel = new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">" + name + "</h1></html>");
        generalRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        constraints.weightx = 0;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        // The title takes the next-to-last cell and horizontal glue with weightx 1 takes the rest
        // of the row, so the title stays left aligned.
        add(generalRegressionLabel, constraints);
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createHorizontalGlue(), constraints);
    }

    void addSwitch(ModelSwitch switchToAdd) {
        constraints.weightx = 0;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        add(switchToAdd, constraints);
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createHorizontalGlue(), constraints);

        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The strut occupies a row of its own and puts 20 pixels under each switch.
        add(Box.createVerticalStrut(20), constraints);
        allSwitches.add(switchToAdd);
    }

    void addVerticalFiller() {
        constraints.weightx = 1;
        // weighty 1 lets this glue absorb spare height, pushing the switches to the top; since it
        // stays in the shared constraints, any row added after this would also stretch vertically.
        constraints.weighty = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createVerticalGlue(), constraints);
    }

    boolean isOneModelSelected() {
        for (ModelSwitch modelSwitch : allSwitches) {
            if (modelSwitch.isSelected()) {
                return true;
            }
        }
        return false;
    }

    void updateSwitches() {
        for (ModelSwitch modelSwitch : allSwitches) {
            modelSwitch.clearErrorLabel();
            modelSwitch.initializeSelectionState();
        }
    }

    void updateModelSettings(ModelWizardProcessModel processModel) {
        List<ModelWizardProcessModel.ModelType> modelTypes = new LinkedList<>();
        Map<ModelWizardProcessModel.ModelType, Map<String, String>> modelParameters = new HashMap<>();
        for (ModelSwitch modelSwitch : allSwitches) {
            // Correlation and weight switches never enter the model list; their selection sets the
            // process model's flags, and a panel without them leaves those flags untouched.
            if (ModelWizardProcessModel.ModelType.CORRELATIONS.equals(modelSwitch.getModelType())) {
                processModel.setCalculateCorrelations(modelSwitch.isSelected());
            } else if (ModelWizardProcessModel.ModelType.WEIGHTS.equals(modelSwitch.getModelType())) {
                processModel.setCalculateWeights(modelSwitch.isSelected());
            } else {
                // Other switches count only when selected; their types keep panel order, and
                // parameters are recorded only when non-null.
                if (modelSwitch.isSelected()) {
                    modelTypes.add(modelSwitch.getModelType());
                    Map<String, String> parameters = modelSwitch.getParameters();
                    if (parameters != null) {
                        modelParameters.put(modelSwitch.getModelType(), parameters);
                    }
                }
            }
        }
        // Both setters run for every panel, so a panel with no selected models sets an empty list
        // and map.
        processModel.setModelTypes(modelTypes);
        processModel.setModelParameters(modelParameters);
    }
}
