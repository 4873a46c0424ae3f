/*
 * An on/off switch for date handling that reports ModelType.DATE_HANDLING as its ID.
 * initializeSelectionState scans the attributes selected in the process model and stores in
 * dateFound whether any of them has a date-time value type. It then sets the switch to match that
 * result. The item listener reads dateFound to decide whether to show a warning, then notifies
 * registered listeners and logs the new state. Because the listener reads dateFound, the scan must
 * assign it before the switch state changes.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;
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
 * Represents the date handling for model preparation.
 *
 */
public class DateHandlingSwitch extends SwitchComponent {

    private static final long serialVersionUID = -3273396049030015957L;

    private SwitchButton dateSwitch;
    private JLabel errorLabel;

    /**
     * True only when the latest initializeSelectionState call found a selected date-time
     * attribute. It stays false before any scan, so switching on by hand at that point shows the
     * warning.
     */
    private boolean dateFound;

    DateHandlingSwitch() {
        initGUI();
    }

    private void initGUI() {
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        dateSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());
        errorLabel = new JLabel();

        JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        switchPanel.setBackground(Color.WHITE);
        switchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        switchPanel.add(dateSwitch);
        JLabel switchLabel = new JLabel(I18N.getGUILabel("model_explorer.date_switch.extract.label"));
        switchLabel.setFont(switchLabel.getFont().deriveFont(Font.BOLD));
        // Releasing the mouse on the label flips the button, so the label text acts as a second
        // click target for the switch.
        switchLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                dateSwitch.setSelected(!dateSwitch.isSelected());
            }
        });
        switchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        switchPanel.add(switchLabel);
        errorLabel.setForeground(ChartTools.WARNING_COLOR);
        switchPanel.add(errorLabel);

        // The warning shows only while the switch is on and no date-time attribute was found;
        // switching off always clears it. Listeners are notified after the label is updated, and
        // each change is logged with the new state as "true" or "false".
        dateSwitch.addItemListener(e -> {
            if (dateSwitch.isSelected()) {
                if (dateFound) {
                    errorLabel.setText("");
                } else {
                    errorLabel.setText(" " + I18N.getGUILabel("model_explorer.date_switch.no_date_time.label"));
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
        return ModelType.DATE_HANDLING;
    }

    @Override
    public Map<String, String> getParameters() {
        // This switch supplies no parameters; callers receive null, not an empty map.
        return null;
    }

    @Override
    public boolean isSelected() {
        return dateSwitch.isSelected();
    }

    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        // Without a process model, the previous dateFound value and switch state are kept
        // unchanged.
        if (processModel == null) {
            return;
        }
        dateFound = false;

        ExampleSet exampleSet = processModel.getExampleSet();
        // Only entries mapped to true are checked. Each key is looked up as an attribute name in
        // the example set, and names not found there are skipped. For a selection {"age"=true,
        // "signup"=false} where signup is a date-time attribute, signup is skipped and the switch
        // ends up off.
        for (Map.Entry<String, Boolean> attributeSelection : processModel.getAttributeSelection().entrySet()) {
            if (!attributeSelection.getValue()) {
                continue;
            }
            Attribute attribute = exampleSet.getAttributes().get(attributeSelection.getKey());
            // isA accepts DATE_TIME itself and any value type beneath it in the ontology; the
            // first match ends the loop.
            if (attribute != null && Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
                dateFound = true;
                break;
            }
        }
        // The switch is set to match the scan result, replacing any earlier manual choice.
        dateSwitch.setSelected(dateFound);
    }
}
