/*
 * Provides the model wizard's on/off switch for extracting date information from date/time
 * columns. The switch can be flipped directly or by clicking its bold label.
 * `initializeSelectionState` scans the attributes selected in the process model and switches on
 * only when one of them has a date/time value type. The item listener uses that scan result to
 * show a warning when the switch is turned on without such columns. It then notifies the
 * registered listeners and logs the new state.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The switch for handling date/time columns.
 */
public class DateHandlingSwitch extends SwitchComponent {

    private static final long serialVersionUID = -3273396049030015957L;

    /** Switch Button */
    private SwitchButton dateSwitch;

    /** Error Label */
    private JLabel errorLabel;

    /**
     * Indicates if the dataset contains Date/Time attributes.
     */
    private boolean dateFound;

    /**
     * Constructor
     */
    DateHandlingSwitch() {
        // The GUI is built first; `dateFound` stays false until `initializeSelectionState` runs.
        initGUI();
    }

    /**
     * Initializes the panel.
     */
    private void initGUI() {

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        dateSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());

        errorLabel = new JLabel();

        JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        switchPanel.setBackground(Color.WHITE);
        switchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        switchPanel.add(dateSwitch);
        JLabel switchLabel = new JLabel("Extract Date Information");
        switchLabel.setFont(switchLabel.getFont().deriveFont(Font.BOLD));
        switchLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // A label click flips the switch, so it goes through the same item listener as a
                // direct click.
                dateSwitch.setSelected(!dateSwitch.isSelected());
            }

        });
        switchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        switchPanel.add(switchLabel);
        errorLabel.setForeground(ChartTools.WARNING_COLOR);
        switchPanel.add(errorLabel);
        // `dateFound` comes from the last `initializeSelectionState` scan, so the warning reflects
        // the attributes selected at that time.
        dateSwitch.addItemListener(e -> {
            if (dateSwitch.isSelected()) {
                if (dateFound) {
                    errorLabel.setText("");
                } else {
                    // Shown when the switch is on although the last scan found no selected
                    // date/time column.
                    errorLabel.setText(" - no date / time columns in this data.");
                }
            } else {
                errorLabel.setText("");
            }
            notifyListeners();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_EXTRACT_DATE_NUMBERS,
                    "" + dateSwitch.isSelected());
        });

        add(switchPanel, BorderLayout.NORTH);
    }

    @Override
    public void clearErrorLabel() {
        errorLabel.setText("");
    }

    @Override
    public Object getSwitchID() {
        return ModelWizardProcessModel.ModelType.DATE_HANDLING;
    }

    @Override
    public Map<String, String> getParameters() {
        // There are no parameters; callers read this choice through `isSelected`.
        return null;
    }

    @Override
    public boolean isSelected() {
        return dateSwitch.isSelected();
    }

    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {

        // A null model leaves both `dateFound` and the switch state unchanged.
        if (processModel == null) {
            return;
        }

        // Reset so that a scan of an earlier attribute selection cannot carry over.
        dateFound = false;
        ExampleSet exampleSet = processModel.getExampleSet();
        for (Map.Entry<String, Boolean> attributeSelection : processModel.getAttributeSelection().entrySet()) {

            // Attributes marked false in the selection map are ignored; only chosen columns count.
            if (!attributeSelection.getValue()) {
                continue;
            }

            // A name not found in the example set yields null and is skipped by the check below.
            Attribute attribute = exampleSet.getAttributes().get(attributeSelection.getKey());
            // Any value type that is a kind of DATE_TIME matches, and the first match ends the
            // scan.
            if (attribute != null && Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
                dateFound = true;
                break;
            }
        }

        // Defaults the switch to on only when a usable date/time column exists.
        dateSwitch.setSelected(dateFound);
    }
}
