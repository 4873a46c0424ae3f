/*
 * Builds a white, vertical panel with two toggles. The first turns feature selection on, with a
 * minutes spinner and an accuracy/complexity balance selector. The second, nested toggle turns
 * feature generation on, with a function complexity selector. A change to either toggle runs
 * checkWarnings, which works out enabled states and warning labels from the toggle states and the
 * cached dataset counts. Only the selection toggle also notifies listeners.
 * initializeSelectionState must be given a process model to fill those counts; until then they
 * stay at -1, so no size warning appears and generation stays disabled.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.OrderedDiscreteValueSelector;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A {@link SwitchComponent} for feature selection/generation.
 */
public class FeatureEngineeringSwitch extends SwitchComponent {

    private static final long serialVersionUID = -2621209691468321991L;

    private SwitchButton selectionSwitch;
    private JLabel selectionErrorLabel;
    private JLabel addMinutesLabel;
    private JSpinner additionalMinutes;
    private OrderedDiscreteValueSelector balanceSelector;
    private SwitchButton generationSwitch;
    private JLabel generationSwitchLabel;
    private JLabel generationErrorLabel;
    private OrderedDiscreteValueSelector functionComplexitySelector;

    /**
     * -1 means no dataset has been read. With -1, every threshold test in checkWarnings is false,
     * so no size warning appears, and numberOfNumericalAttributes > 0 fails, which keeps the
     * generation toggle disabled.
     */
    private int numberOfAttributes = -1;
    private int numberOfNumericalAttributes = -1;
    private int numberOfExamples = -1;

    /**
     * Constructor.
     */
    FeatureEngineeringSwitch() {
        initGUI();
    }

    /**
     * Initializes the GUI elements.
     */
    private void initGUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);

        // feature selection toggle
        JPanel selectionSwitchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectionSwitchPanel.setBackground(Color.WHITE);
        selectionSwitchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        selectionSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());
        selectionSwitchPanel.add(selectionSwitch);
        JLabel selectionSwitchLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_switch.selection.label"));
        selectionSwitchLabel.setFont(selectionSwitchLabel.getFont().deriveFont(Font.BOLD));
        // Releasing the mouse on the label flips the switch, so the bold label works as a second
        // click target next to the button.
        selectionSwitchLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (selectionSwitchLabel.isEnabled()) {
                    selectionSwitch.setSelected(!selectionSwitch.isSelected());
                }
            }
        });
        selectionSwitchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        selectionSwitchPanel.add(selectionSwitchLabel);
        selectionErrorLabel = new JLabel();
        selectionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
        selectionSwitchPanel.add(selectionErrorLabel);
        // Listeners hear of the change before checkWarnings updates the dependent controls. The
        // usage log gets the new state as the text "true" or "false" through string concatenation.
        selectionSwitch.addItemListener(e -> {
            notifyListeners();
            checkWarnings();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_SELECTION, ""+selectionSwitch.isSelected());
        });
        add(selectionSwitchPanel);

        // controls for selection behavior
        JPanel addMinutesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addMinutesPanel.setBackground(Color.WHITE);
        addMinutesLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_switch.additional_minutes.label") +
                " ");
        addMinutesPanel.add(addMinutesLabel);
        // The spinner starts at 60 and accepts 1 to 10000 in steps of 10, so getAdditionalMinutes
        // always gets a value in that range.
        additionalMinutes = new JSpinner(new SpinnerNumberModel(60, 1, 10000, 10));
        addMinutesPanel.add(additionalMinutes);
        add(addMinutesPanel);

        // The balance selector starts at ACCURATE and offers every AccuracyComplexityBalance
        // constant; checkWarnings enables it only while selection is on.
        balanceSelector = new OrderedDiscreteValueSelector(I18N.getGUILabel("model_explorer.feature_switch.final.label"),
                Color.WHITE, false, UsageStatistics.AM_FEATURE_ENGINEERING_ACCURACY_BALANCE,
                ModelWizardProcessModel.AccuracyComplexityBalance.ACCURATE, ModelWizardProcessModel.AccuracyComplexityBalance.values());
        add(balanceSelector);
        add(Box.createVerticalStrut(12));

        // feature generation toggle
        JPanel generationSwitchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        generationSwitchPanel.setBackground(Color.WHITE);
        generationSwitchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        generationSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());
        generationSwitchPanel.add(generationSwitch);
        generationSwitchLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_switch.generation.label"));
        generationSwitchLabel.setFont(generationSwitchLabel.getFont().deriveFont(Font.BOLD));
        generationSwitchLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // checkWarnings disables this label whenever selection is off or the data has no
                // numeric attribute, so clicks on it then do nothing.
                if (generationSwitchLabel.isEnabled()) {
                    generationSwitch.setSelected(!generationSwitch.isSelected());
                }
            }
        });
        generationSwitchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        generationSwitchPanel.add(generationSwitchLabel);
        generationErrorLabel = new JLabel();
        generationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
        generationSwitchPanel.add(generationErrorLabel);
        add(generationSwitchPanel);
        // Unlike the selection listener, this one does not notify listeners. A generation change
        // only re-derives enabled states, mainly for the function complexity selector, and logs
        // the new state.
        generationSwitch.addItemListener(e -> {
            checkWarnings();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_GENERATION, ""+generationSwitch.isSelected());
        });

        // controls for generation behavior
        functionComplexitySelector = new OrderedDiscreteValueSelector(I18N.getGUILabel("model_explorer.feature_switch.function_complexity.label"),
                Color.WHITE, false, UsageStatistics.AM_FEATURE_ENGINEERING_FUNCTION_COMPLEXITY,
                ModelWizardProcessModel.FunctionComplexityLevel.MEDIUM, ModelWizardProcessModel.FunctionComplexityLevel.values());
        // The function complexity selector starts at MEDIUM, and checkWarnings enables it only
        // when the generation toggle is both enabled and on.
        add(functionComplexitySelector);
    }

    /**
     * Returns whether feature selection shall be performed.
     */
    boolean isFeatureSelection() {
        return selectionSwitch.isSelected();
    }

    /**
     * Returns whether feature generation shall be performed.
     */
    boolean isFeatureGeneration() {
        // Generation also requires selection, so a generation toggle left on while selection is
        // turned off still reports false here.
        return selectionSwitch.isSelected() && generationSwitch.isSelected();
    }

    /**
     * Returns the {@link com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.AccuracyComplexityBalance} selection.
     */
    ModelWizardProcessModel.AccuracyComplexityBalance getAccuracyBalance() {
        return (ModelWizardProcessModel.AccuracyComplexityBalance) balanceSelector.getSelection();
    }

    /**
     * Returns the {@link com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.FunctionComplexityLevel} selection.
     */
    ModelWizardProcessModel.FunctionComplexityLevel getFunctionComplexityLevel() {
        return (ModelWizardProcessModel.FunctionComplexityLevel) functionComplexitySelector.getSelection();
    }

    /**
     * Returns the number of additional minutes for feature engineering.
     */
    int getAdditionalMinutes() {
        // SpinnerNumberModel hands back a Number, so it is converted rather than cast to Integer.
        return ((Number) additionalMinutes.getValue()).intValue();
    }

    /**
     * Returns {@link com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType#FEATURE_ENGINEERING}.
     *
     * @return the id of this model switch
     */
    @Override
    public Object getSwitchID() {
        return ModelWizardProcessModel.ModelType.FEATURE_ENGINEERING;
    }

    /**
     * Returns always {@code null}.
     *
     * @return the parameters of this model switch
     */
    @Override
    public Map<String, String> getParameters() {
        // There are no parameters; callers get null rather than an empty map and must handle that.
        return null;
    }

    /**
     * Returns whether this model switch is selected.
     *
     * @return {@code true}, if this model switch is selected; {@code false} otherwise
     */
    @Override
    public boolean isSelected() {
        return selectionSwitch.isSelected();
    }

    /**
     * Initializes the enabled/disabled and selection state of this model switch.
     *
     * @param processModel the process model
     */
    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        // Resetting before the null check means a null model leaves the switch off with all three
        // counts at -1.
        selectionSwitch.setSelected(false);
        numberOfAttributes = -1;
        numberOfNumericalAttributes = -1;
        numberOfExamples = -1;
        if (processModel == null) {
            return;
        }
        ExampleSet exampleSet = processModel.getExampleSet();
        // These counts are cached for the thresholds in checkWarnings. For example, 12000 examples
        // with 50 attributes triggers the selection warning because 12000 > 10000.
        numberOfExamples = exampleSet.size();
        numberOfAttributes = exampleSet.getAttributes().size();
        numberOfNumericalAttributes = 0;

        // Only numeric attributes are counted, because generation needs at least one. A dataset
        // with only nominal attributes gives 0 and keeps generation disabled.
        for (Attribute attribute : exampleSet.getAttributes()) {
            if (attribute.isNumerical()) {
                numberOfNumericalAttributes++;
            }
        }
        // Selection is off at this point, so every following line resolves to false: the dependent
        // controls are disabled and generation is switched off. checkWarnings then clears both
        // warning labels and arrives at the same states.
        selectionSwitch.setSelected(false);
        addMinutesLabel.setEnabled(selectionSwitch.isSelected());
        additionalMinutes.setEnabled(selectionSwitch.isSelected());
        balanceSelector.setAllEnabled(selectionSwitch.isSelected());
        generationSwitch.setSelected(selectionSwitch.isSelected());
        generationSwitch.setEnabled(selectionSwitch.isSelected() && numberOfNumericalAttributes > 0);
        generationSwitchLabel.setEnabled(generationSwitch.isEnabled());
        functionComplexitySelector.setAllEnabled(selectionSwitch.isSelected() && generationSwitch.isEnabled() && generationSwitch.isSelected());
        checkWarnings();
    }

    /**
     * Clears the error label.
     */
    @Override
    public void clearErrorLabel() {
        selectionErrorLabel.setText("");
        generationErrorLabel.setText("");
    }

    /**
     * Enables/disables components according to the switch states and shows a warning label for large data.
     */
    private void checkWarnings() {
        // Everything is cleared and disabled first and then re-enabled from the current state, so
        // each call's result does not depend on what an earlier call left behind.
        clearErrorLabel();
        addMinutesLabel.setEnabled(false);
        additionalMinutes.setEnabled(false);
        balanceSelector.setAllEnabled(false);
        generationSwitch.setEnabled(false);
        generationSwitchLabel.setEnabled(false);
        functionComplexitySelector.setAllEnabled(false);
        if (selectionSwitch.isSelected()) {
            addMinutesLabel.setEnabled(true);
            additionalMinutes.setEnabled(true);
            balanceSelector.setAllEnabled(true);
            // The selection warning needs more than 10000 examples or more than 200 attributes.
            // The generation check below uses lower limits, 5000 and 20. For example, 3000
            // examples with 25 attributes and generation on shows only the generation warning.
            if (numberOfExamples > 10000 || numberOfAttributes > 200) {
                selectionErrorLabel.setText(" " + I18N.getGUILabel("model_explorer.feature_switch.warning.label"));
            }
            // The generation toggle keeps its selected state while disabled. isFeatureGeneration
            // still reads it, so only selection being off masks it.
            generationSwitch.setEnabled(numberOfNumericalAttributes > 0);
            generationSwitchLabel.setEnabled(generationSwitch.isEnabled());
            // The function complexity selector and the generation warning apply only when
            // generation is both available and switched on.
            if (generationSwitch.isEnabled() && generationSwitch.isSelected()) {
                if (numberOfExamples > 5000 || numberOfAttributes > 20) {
                    generationErrorLabel.setText(" " + I18N.getGUILabel("model_explorer.feature_switch.warning.label"));
                }
                functionComplexitySelector.setAllEnabled(true);
            }
        }
    }
}
