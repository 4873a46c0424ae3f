/*
 * Lets the user drop correlated columns with a threshold between 0 and 1. addParameterComponents
 * builds a text field that defaults to 0.9 and a hidden warning label. isEntryValid checks the
 * field as it is edited, and getOperator reads the same field to configure a
 * RemoveCorrelatedFeatures operator. Both fields are created only in addParameterComponents, so it
 * must run before isEntryValid or getOperator is used.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.features.selection.RemoveCorrelatedFeatures;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Operator choice which removes correlated attributes

 */
public class RemoveCorrelatedTransformation extends Transformation {


    /**
     * serial version uid
     */
    private static final long serialVersionUID = 2533442707739164213L;
    /**
     * The warning label displayed when a wrong correlation is entered
     */
    private JLabel warningLabel;

    /**
     * The text field holding the input result
     */
    private JTextField correlationField;

    RemoveCorrelatedTransformation() {
        super("turbo_prep.cleansing.remove.correlated");
    }

    @Override
    public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // Applicable for any selection and any data, since getOperator never looks at the selected
        // columns.
        return true;
    }

    @Override
    public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // Null because checkIfApplicable never reports this transformation as inapplicable.
        return null;
    }

    @Override
    public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
        warningLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.remove.correlated.warning"));
        warningLabel.setForeground(ChartTools.WARNING_COLOR);
        warningLabel.setVisible(false);

        // The field starts at "0.9" and is handed isEntryValid as its check, together with the
        // inherited apply button.
        correlationField = TurboPrepGUIUtility.prepareMissingValuesField("0.9", "turbo_prep.cleansing.remove.correlated.prompt",
                "turbo_prep.cleansing.remove.correlated.prompt.tip", this::isEntryValid, applyButton);

        TextFieldWithAction newNameActionField = ClearFieldAction.generateClearActionField(correlationField);
        parameterPanel.add(newNameActionField, parameterC);

        parameterPanel.add(warningLabel, parameterC);
    }

    /**
     * Checks if the given input is valid and shows or hides the accordant feedback label.
     *
     * @return {@code true} if input is valid; {@code false} otherwise
     */
    private boolean isEntryValid() {
        String newValue = correlationField.getText();
        // Null or blank text is rejected but keeps the warning hidden, so an empty field reads as
        // unfinished input rather than an error.
        if (newValue == null) {
            warningLabel.setVisible(false);
            return false;
        } else if (newValue.trim().isEmpty()) {
            warningLabel.setVisible(false);
            return false;
        }
        double value;
        try {
            value = Double.parseDouble(newValue);
        } catch (NumberFormatException e) {
            warningLabel.setVisible(true);
            return false;
        }
        // The accepted range is closed: "0", "0.9" and "1" pass, while "1.5", "-0.1" or "abc" show
        // the warning and return false.
        if (value < 0.0 || value > 1.0) {
            warningLabel.setVisible(true);
            return false;
        }
        warningLabel.setVisible(false);
        return true;
    }

    @Override
    public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
        Operator removeCorrelated = OperatorService.createOperator(RemoveCorrelatedFeatures.class);
        double correlationValue;
        try {
            // Re-parses the field instead of reusing isEntryValid's result. Unparsable text makes
            // the method return null rather than throw, and the 0 to 1 range is not rechecked
            // here.
            correlationValue = Double.parseDouble(correlationField.getText());
        } catch (NumberFormatException e) {
            return null;
        }
        // The parsed double is written back as a string, so typed input such as "0.90" reaches the
        // operator as "0.9".
        removeCorrelated.setParameter("correlation", Double.toString(correlationValue));

        List<UsageStatisticsEntry> usageStats = new LinkedList<>();
        // The threshold is recorded for usage statistics in the same double-to-string form used
        // for the parameter.
        usageStats.add(new UsageStatisticsEntry("correlation_value", correlationValue + ""));
        return new SimpleDataPathOperator(getName(), removeCorrelated,
                "Remove columns with correlation > " + NumberTools.formatIntegerIfPossible(correlationValue),
                new LinkedList<>(), usageStats);
    }
}
