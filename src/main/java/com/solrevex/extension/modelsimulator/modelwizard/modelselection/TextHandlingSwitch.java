package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings for the optional text handling steps.
 *
 */
public class TextHandlingSwitch extends SwitchComponent {

    /** unique serial version identifier */
    private static final long serialVersionUID = -600080407707340522L;

    /** default number of extracted text features suggested to the user */
    private static final int DEFAULT_NUMBER_OF_EXTRACTED_TEXT_FEATURES = 1000;

    /** the switch component toggling the text feature engineering step */
    private SwitchButton textSwitch;

    /** the label showing warnings and error messages */
    private JLabel errorLabel;

    /** the button for choosing the columns for text analysis */
    private JButton selectColumnsButton;

    /** the label specifying the number of text features to be extracted */
    private JLabel numberOfFeaturesLabel;

    /** the spinner for choosing the number of features to be extracted */
    private JSpinner numberOfFeaturesSpinner;

    /** the checkbox for deciding whether to add a language prediction column */
    private JCheckBox languageBox;

    /** the checkbox for deciding whether to add a sentiment analysis column */
    private JCheckBox sentimentBox;

    /** all possible columns for applying text analysis */
    private Collection<String> allPossibleColumns = new LinkedList<>();

    /** the names of the currently selected columns for applying text analysis */
    private Collection<String> selectedTextAttributes = new LinkedList<>();

    /**
     * Creates a new switch.
     */
    TextHandlingSwitch() {
        // All child components are built here, so every field used by the listeners and getters is
        // set before the switch can be shown.
        initGUI();
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);

        textSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());

        errorLabel = new JLabel();

        JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        switchPanel.setBackground(Color.WHITE);
        switchPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        switchPanel.add(textSwitch);
        JLabel switchLabel = new JLabel(I18N.getGUILabel("model_explorer.text_switch.extract.label"));
        switchLabel.setFont(switchLabel.getFont().deriveFont(Font.BOLD));
        // Clicking the bold label also toggles the switch, so the label works as part of the
        // control.
        switchLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                textSwitch.setSelected(!textSwitch.isSelected());
            }

        });
        switchLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        switchPanel.add(switchLabel);
        errorLabel.setForeground(ChartTools.WARNING_COLOR);
        switchPanel.add(errorLabel);
        add(switchPanel);

        Action selectColumnsAction = new AbstractAction() {

            /** unique serial version identifier */
            private static final long serialVersionUID = 4989510956351860573L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Work on a copy so that removeAll does not shrink the candidate list itself. The
                // dialog gets the unselected columns and the selected ones separately, so no
                // column is listed twice.
                Collection<String> remainingColumns = new ArrayList<>(allPossibleColumns);
                remainingColumns.removeAll(selectedTextAttributes);
                SelectTextColumnsDialog dialog = new SelectTextColumnsDialog(remainingColumns, selectedTextAttributes);
                dialog.setVisible(true);
                // A cancelled dialog leaves the current selection untouched.
                if (dialog.wasConfirmed()) {
                    Collection<String> columnsNames = dialog.getSelectedColumns();
                    // The collection is replaced in place rather than reassigned, so callers
                    // holding the result of getSelectedTextAttributes see the new columns.
                    selectedTextAttributes.clear();
                    selectedTextAttributes.addAll(columnsNames);
                    updateSelectColumnsButton();
                }

            }
        };

        selectColumnsButton = new JButton(selectColumnsAction);
        selectColumnsButton.setText(I18N.getGUILabel("model_explorer.text_switch.select.label"));
        selectColumnsButton.setToolTipText(I18N.getGUILabel("model_explorer.text_switch.select.tip"));
        add(Box.createVerticalStrut(2));
        JPanel selectColumnsButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectColumnsButtonPanel.setBackground(Color.WHITE);
        selectColumnsButtonPanel.setBorder(null);
        selectColumnsButtonPanel.add(selectColumnsButton);
        add(selectColumnsButtonPanel);

        JPanel numberOfFeaturesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        numberOfFeaturesPanel.setBackground(Color.WHITE);
        numberOfFeaturesLabel = new JLabel(I18N.getGUILabel("model_explorer.text_switch.number_extracted.label") + " ");
        numberOfFeaturesPanel.add(numberOfFeaturesLabel);
        // Defaults to 1000 features, allows 0 to 5000, and steps by 100.
        numberOfFeaturesSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_NUMBER_OF_EXTRACTED_TEXT_FEATURES, 0, 5000, 100));
        numberOfFeaturesPanel.add(numberOfFeaturesSpinner);
        add(numberOfFeaturesPanel);

        JPanel languagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        languagePanel.setBackground(Color.WHITE);
        languageBox = new JCheckBox(I18N.getGUILabel("model_explorer.text_switch.language.label"));
        languagePanel.add(languageBox);
        JPanel sentimentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sentimentPanel.setBackground(Color.WHITE);
        sentimentBox = new JCheckBox(I18N.getGUILabel("model_explorer.text_switch.sentiment.label"));
        sentimentPanel.add(sentimentBox);
        add(languagePanel);
        add(sentimentPanel);

        // Switching on with no column chosen shows a warning. Switching off always clears it.
        // Listeners are notified before the settings are enabled or disabled.
        textSwitch.addItemListener(e -> {
            if (textSwitch.isSelected()) {
                if (selectedTextAttributes.size() > 0) {
                    errorLabel.setText("");
                } else {
                    errorLabel.setText(" " + I18N.getGUILabel("model_explorer.text_switch.none.label"));
                }
            } else {
                errorLabel.setText("");
            }
            notifyListeners();
            checkSettingsEnabled();
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_FEATURE_ENGINEERING_EXTRACT_TEXT_FEATURES,
                    "" + textSwitch.isSelected());
        });

    }

    /**
     * @return the desired number of features to be extracted from the text
     */
    int getNumberOfExtractedTextFeatures() {
        // The spinner model holds a Number, so it is converted rather than cast to Integer.
        return ((Number) numberOfFeaturesSpinner.getValue()).intValue();
    }

    /**
     * @return {@code true} if the user wishes to add a sentiment column; {@code false} otherwise
     */
    boolean addSentimentColumn() {
        return sentimentBox.isSelected();
    }

    /**
     * @return {@code true} if the user wishes to add a language column; {@code false} otherwise
     */
    boolean addLanguageColumn() {
        return languageBox.isSelected();
    }

    /**
     * @return the text attributes the user wants to include in the text analysis
     */
    Collection<String> getSelectedTextAttributes() {
        // This is the live collection, not a copy. It changes when the user confirms the column
        // dialog or when the selection state is initialized.
        return selectedTextAttributes;
    }

    @Override
    public void clearErrorLabel() {
        errorLabel.setText("");
    }

    @Override
    public Object getSwitchID() {
        return ModelType.TEXT_HANDLING;
    }

    @Override
    public Map<String, String> getParameters() {
        // No parameter map is provided; the settings are read through the getters above instead.
        return null;
    }

    @Override
    public boolean isSelected() {
        return textSwitch.isSelected();
    }

    @Override
    public void initializeSelectionState(ModelWizardProcessModel processModel) {
        // Without a process model the previous columns, selection and spinner value are kept.
        if (processModel == null) {
            return;
        }
        allPossibleColumns.clear();
        Map<String, Boolean> attributeSelection = processModel.getAttributeSelection();
        for (Entry<String, Boolean> entry : attributeSelection.entrySet()) {
            // Only columns marked as selected in the attribute selection and nominal in the
            // example set become candidates. Every key in the selection must name an attribute of
            // the example set.
            if (entry.getValue() && processModel.getExampleSet().getAttributes().get(entry.getKey()).isNominal()) {
                allPossibleColumns.add(entry.getKey());
            }
        }

        selectedTextAttributes.clear();

        // The selection always restarts from the auto-identified text columns. The switch is on
        // only if at least one was found.
        Collection<String> autoIdentifiedTextAttributes = processModel.getAutoIdentifiedTextAttributes();
        selectedTextAttributes.addAll(autoIdentifiedTextAttributes);
        textSwitch.setSelected(selectedTextAttributes.size() > 0);

        // The feature count is reset to its default on every initialization.
        numberOfFeaturesSpinner.setValue(DEFAULT_NUMBER_OF_EXTRACTED_TEXT_FEATURES);
        // Syncs the enabled state, the warning and the button text even when the switch state did
        // not change.
        checkSettingsEnabled();
    }

    /**
     * Updates the button show for selecting text columns.
     */
    private void updateSelectColumnsButton() {
        int usedNumber = selectedTextAttributes.size();
        // The warning appears only while the switch is on and no column is selected.
        if (usedNumber > 0) {
            errorLabel.setText("");
        } else {
            if (textSwitch.isSelected()) {
                errorLabel.setText(" " + I18N.getGUILabel("model_explorer.text_switch.none.label"));
            } else {
                errorLabel.setText("");
            }
        }
        // The button shows how many columns are selected, for example 3.
        selectColumnsButton.setText(I18N.getGUILabel("model_explorer.text_switch.columns.label",
                Tools.formatIntegerIfPossible(usedNumber, 0, true)));
    }

    /**
     * Does (de)activate all parts of the switch depending on whether it is selected.
     */
    private void checkSettingsEnabled() {
        // Every setting is enabled only while the switch is on.
        selectColumnsButton.setEnabled(textSwitch.isSelected());
        numberOfFeaturesLabel.setEnabled(textSwitch.isSelected());
        numberOfFeaturesSpinner.setEnabled(textSwitch.isSelected());
        sentimentBox.setEnabled(textSwitch.isSelected());
        languageBox.setEnabled(textSwitch.isSelected());
        updateSelectColumnsButton();
    }

}
