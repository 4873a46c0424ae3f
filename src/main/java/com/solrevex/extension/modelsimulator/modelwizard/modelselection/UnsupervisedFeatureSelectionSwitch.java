package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.AccuracyComplexityBalance;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.UnsupervisedSimplicityBalance;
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
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings for the optional unsupervised feature selection step.
 *
 */
public class UnsupervisedFeatureSelectionSwitch extends SwitchComponent {

    /** unique serial version identifier */
    private static final long serialVersionUID = -3769917546532478743L;

    /** the switch for deciding whether a feature selection shall be applied */
    private SwitchButton selectionSwitch;

    /** label for displaying warnings regarding the feature selection */
    private JLabel selectionErrorLabel;

    /** label in front of the box for the amount of minutes specified as additional execution time */
    private JLabel addMinutesLabel;

    /** the spinner for choosing the additional time in minutes the feature selection shall run */
    private JSpinner additionalMinutes;

    /** selector for choosing the degree of simplicity/feature reduction */
    private OrderedDiscreteValueSelector balanceSelector;

    /** the number of attributes in the input data set */
    private int numberOfAttributes = -1;

    /** the number of examples in the input data set */
    private int numberOfExamples = -1;

    /**
     * Creates a new switch.
     */
    UnsupervisedFeatureSelectionSwitch() {
        initGUI();
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);

        // selection
        JPanel selectionSwitchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectionSwitchPanel.setBackground(Color.WHITE);
        selectionSwitchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        selectionSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());

        selectionSwitchPanel.add(selectionSwitch);
        JLabel selectionSwitchLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_switch.selection.label"));

        selectionSwitchLabel.setFont(selectionSwitchLabel.getFont().deriveFont(Font.BOLD));
        selectionSwitchLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // A disabled label does not toggle the switch.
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
        // Listeners are notified first. Then the enabled state and the size warning are refreshed.
        selectionSwitch.addItemListener(e -> {
            notifyListeners();
            checkWarnings();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_SELECTION,
                    "" + selectionSwitch.isSelected());
        });

        add(selectionSwitchPanel);

        // additional time
        JPanel addMinutesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addMinutesPanel.setBackground(Color.WHITE);
        addMinutesLabel = new JLabel(I18N.getGUILabel("model_explorer.unsupervised_switch.additional_time.label")
                + " ");
        addMinutesPanel.add(addMinutesLabel);
        // Defaults to 20 extra minutes, allows 1 to 10000, and steps by 10.
        additionalMinutes = new JSpinner(new SpinnerNumberModel(20, 1, 10000, 10));
        addMinutesPanel.add(additionalMinutes);
        add(addMinutesPanel);

        // The selector offers the UnsupervisedSimplicityBalance values. The array cast passes them
        // as separate varargs elements. BALANCED is preselected.
        balanceSelector = new OrderedDiscreteValueSelector(I18N.getGUILabel("model_explorer.feature_switch.final.label"), Color.WHITE,
                false, UsageStatistics.AM_FEATURE_ENGINEERING_ACCURACY_BALANCE, AccuracyComplexityBalance.ACCURATE,
                (Object[]) UnsupervisedSimplicityBalance.values());
        balanceSelector.setSelection(UnsupervisedSimplicityBalance.BALANCED);
        add(balanceSelector);
    }

    /**
     * @return whether a feature selection shall be applied
     */
    boolean isFeatureSelection() {
        return selectionSwitch.isSelected();
    }

    /**
     * @return the simplicity balance as selected by the user
     */
    UnsupervisedSimplicityBalance getSimplicityBalance() {
        // This cast holds only while the selector offers nothing but UnsupervisedSimplicityBalance
        // values.
        return (UnsupervisedSimplicityBalance) balanceSelector.getSelection();
    }

    /**
     * @return the additional minutes specified by the user that shall be transferred to the execution time
     */
    int getAdditionalMinutes() {
        return ((Number) additionalMinutes.getValue()).intValue();
    }

    @Override
    public Object getSwitchID() {
        return ModelType.UNSUPERVISED_FEATURE_ENGINEERING;
    }

    @Override
    public Map<String, String> getParameters() {
        return null;
    }

    @Override
    public boolean isSelected() {
        return selectionSwitch.isSelected();
    }

    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        // The switch and the data sizes are reset before the null check. A null model therefore
        // still leaves the switch off, and the counts at -1 never trigger the warning.
        selectionSwitch.setSelected(false);

        numberOfAttributes = -1;
        numberOfExamples = -1;
        if (processModel == null) {
            return;
        }

        ExampleSet exampleSet = processModel.getExampleSet();

        // Both sizes feed the large data warning in checkWarnings.
        numberOfExamples = exampleSet.size();
        numberOfAttributes = exampleSet.getAttributes().size();

        selectionSwitch.setSelected(false);
        addMinutesLabel.setEnabled(selectionSwitch.isSelected());
        additionalMinutes.setEnabled(selectionSwitch.isSelected());
        balanceSelector.setAllEnabled(selectionSwitch.isSelected());
        // Refreshes the warning for the new data sizes.
        checkWarnings();
    }

    @Override
    public void clearErrorLabel() {
        selectionErrorLabel.setText("");
    }

    /**
     * Does (de)activate all parts of the switch depending on whether it is selected and shows a warning for
     * large data sets.
     */
    private void checkWarnings() {
        // Everything is cleared and disabled first, so each call reflects only the current switch
        // state.
        clearErrorLabel();
        addMinutesLabel.setEnabled(false);
        additionalMinutes.setEnabled(false);
        balanceSelector.setAllEnabled(false);
        if (selectionSwitch.isSelected()) {
            addMinutesLabel.setEnabled(true);
            additionalMinutes.setEnabled(true);
            balanceSelector.setAllEnabled(true);
            // The warning shows above 10000 examples or above 200 attributes. Exactly 10000
            // examples or 200 attributes do not warn.
            if (numberOfExamples > 10000 || numberOfAttributes > 200) {
                selectionErrorLabel
                        .setText(" " + I18N.getGUILabel("model_explorer.feature_switch.warning.label"));
            }
        }
    }

}
