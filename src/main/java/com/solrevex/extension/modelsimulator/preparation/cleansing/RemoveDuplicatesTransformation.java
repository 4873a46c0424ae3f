/*
 * Lets the user remove duplicate rows, compared on the selected columns. A single checkbox decides
 * whether missing values count as equal, and getOperator turns that choice plus the selection into
 * a RemoveDuplicates operator. The checkbox is created only in addParameterComponents, which
 * therefore has to run before getOperator.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.Transformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.RemoveDuplicates;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Operator choice which removes duplicated examples.

 */
public class RemoveDuplicatesTransformation extends Transformation {


    /**
     * serial version uid
     */
    private static final long serialVersionUID = -3048021078105555093L;
    /**
     * The checkbox whether to consider missing values as duplicates
     */
    private JCheckBox missingsAsDuplicates;

    RemoveDuplicatesTransformation() {
        super("turbo_prep.cleansing.remove.duplicates");
    }

    @Override
    public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // Needs at least two rows to compare and at least one column to compare them on.
        return currentExampleSet.size() > 1 && !selectedColumns.isEmpty();
    }

    @Override
    public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
        // This follows the same order as the applicability test. With 0 or 1 rows the row
        // explanation is returned even when no column is selected. Otherwise the only remaining
        // cause is the empty selection.
        if (currentExampleSet.size() < 2) {
            return I18N.getGUILabel("turbo_prep.cleansing.remove.duplicates.explanation.row");
        }
        return I18N.getGUILabel("turbo_prep.cleansing.remove.duplicates.explanation.column");
    }

    @Override
    public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
        // Unchecked by default, so missing values make rows duplicates only when the user opts in.
        missingsAsDuplicates = new JCheckBox(I18N.getGUILabel("turbo_prep.cleansing.remove.duplicates.missing"), false);
        parameterPanel.add(missingsAsDuplicates, parameterC);
    }

    @Override
    public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
        Operator duplicatesOperator = OperatorService.createOperator(RemoveDuplicates.class);

        duplicatesOperator.setParameter("treat_missing_values_as_duplicates", Boolean.toString(missingsAsDuplicates.isSelected()));
        // Writes the attribute selection parameters onto the operator and returns the text that
        // completes the note "Remove duplicates in ...".
        String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(duplicatesOperator, selectedColumns);

        // Every attribute is passed for the statistics update, because removing rows changes the
        // values seen in all columns, not only the compared ones.
        return new SimpleDataPathOperator(getName(), duplicatesOperator,
                "Remove duplicates in " + noteString,
                SimpleDataPathOperator.getAllAttributesForStatisticsUpdate(currentExampleSet), new LinkedList<>());
    }
}
