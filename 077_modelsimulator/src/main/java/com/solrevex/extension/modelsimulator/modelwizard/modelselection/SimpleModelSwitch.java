package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Switch consisting of a toggle button and a bold label. It warns about long runtimes when the
 * data reaches either limit.
 */
class SimpleModelSwitch extends ModelSwitch {
    private static final long serialVersionUID = -4617786094282604979L;

    private ModelWizardProcessModel.ModelType modelType;
    private ModelSelectionStep owner;
    private int maxAttributes;
    private int maxExamples;

    private SwitchButton switchButton;
    private JLabel errorLabel;

    /**
     * Constructs a simple model switch just with a button to enable the model. No settings
     * are available.
     * */
    SimpleModelSwitch(ModelWizardProcessModel.ModelType modelType, String labelText, String usageStatsArgName, int maxExamples, int maxAttributes, ModelSelectionStep owner) {
        this.modelType = modelType;
        this.owner = owner;
        this.maxExamples = maxExamples;
        this.maxAttributes = maxAttributes;

        initGUI(labelText, usageStatsArgName);
    }

    private void initGUI(String labelText, String usageStatsArgName) {
        this.switchButton = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
        errorLabel = new JLabel();
        setLayout(new BorderLayout());

        // FlowLayout(0) is FlowLayout.LEFT.
        JPanel switchPanel = new JPanel(new FlowLayout(0));
        switchPanel.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));
        switchPanel.add(switchButton);

        JLabel switchLabel = new JLabel(labelText);
        switchLabel.setFont(switchLabel.getFont().deriveFont(Font.BOLD));
        // Clicking the label toggles the button, so warning, subclass updates and logging go
        // through the same item listener.
        switchLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                switchButton.setSelected(!switchButton.isSelected());
            }
        });
        switchLabel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
        switchPanel.add(switchLabel);

        this.errorLabel.setForeground(ChartTools.WARNING_COLOR);
        switchPanel.add(errorLabel);

        this.switchButton.addItemListener(e -> {
            if (switchButton.isSelected()) {
                // The ">=" here mirrors the strict "<" in initializeSelectionState. With
                // maxAttributes 100, data with exactly 100 attributes starts deselected, and
                // selecting it by hand shows the warning.
                if (owner.getNumberOfAttributes() >= maxAttributes
                        || owner.getNumberOfExamples() >= maxExamples) {
                    this.errorLabel.setText(" - Warning: long computation time on this data!");
                } else {
                    this.errorLabel.setText("");
                }
            } else {
                this.errorLabel.setText("");
            }
            // The subclass updates its own components before the owner re-checks whether the
            // wizard can proceed.
            selectionChanged(this.switchButton.isSelected());
            owner.checkNextButtonEnablement();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED, usageStatsArgName + "=" + switchButton.isSelected());
        });

        add(switchPanel, BorderLayout.NORTH);
    }

    /**
     * Can be used to add some further settings to the panel. The settings will appear below
     * the basic button.
     * */
    protected void addSettings(JPanel settings) {
        add(settings, BorderLayout.CENTER);
    }

    /**
     * This method is executed, when the selection for this model switch changed. This method can be overwritten
     * by subclasses if further actions are necessary.
     * */
    protected void selectionChanged(boolean selected) {};

    /**
     * Clears the error label.
     * */
    @Override
    public void clearErrorLabel() {
        errorLabel.setText("");
    }

    /**
     * Returns the model type of this model switch.
     * */
    @Override
    public ModelWizardProcessModel.ModelType getModelType() {
        return this.modelType;
    }

    /**
     * Returns additional parameters chosen in this model switch.
     * */
    @Override
    public Map<String, String> getParameters() {
        // null means no extra parameters. Subclasses with settings return a map instead.
        return null;
    }

    /**
     * Returns true if the model was selected for optimization.
     * */
    @Override
    public boolean isSelected() {
        return switchButton.isSelected();
    }

    /**
     * Initializes the selection state of this panel.
     * */
    @Override
    public void initializeSelectionState() {
        // Selected by default only when both counts are strictly below their limits. An
        // Integer.MAX_VALUE limit therefore never blocks unless the count equals it.
        switchButton.setSelected(owner.getNumberOfAttributes() < maxAttributes
                && owner.getNumberOfExamples() < maxExamples);
    }
}
