/*
 * Offers dummy encoding of nominal columns as a cleansing transformation with no parameters. It
 * applies only when at least one column is selected and every selected column is nominal.
 * getOperator creates a NominalToNumeric operator and sets its attribute selection from the
 * columns. It then wraps the operator in a SimpleDataPathOperator with an annotation note, a
 * position for new columns computed from the current example set, and an empty usage statistics
 * list.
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
import com.solrevex.operator.preprocessing.filter.NominalToNumeric;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Creates attributes for each distinct value of the selected column.
 * 
 */
public class DummyEncodingTransformation extends Transformation {

	private static final long serialVersionUID = -1553102416128715605L;

	DummyEncodingTransformation() {
		super("turbo_prep.cleansing.dummy_encoding");
	}

	/**
	 * An empty selection returns false, and a single non-nominal column makes the whole selection
	 * not applicable.
	 */
	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		if (selectedColumns.isEmpty()) {
			return false;
		}
		for (SelectedColumn selectedColumn : selectedColumns) {
			if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NOMINAL)) {
				return false;
			} 
		}
		return true;
	}

	/**
	 * The same explanation is returned whether the selection is empty or contains a non-nominal
	 * column.
	 */
	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns,
			ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {

		return I18N.getGUILabel("turbo_prep.cleansing.dummy_encoding.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// no parameters
	}

	/**
	 * Passes this transformation's name to the static builder. No UI component is read, so this
	 * works without a prior call to addParameterComponents.
	 */
	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		return getOperator(getName(), selectedColumns, currentExampleSet);
	}

	/**
	 * Builds the dummy encoding operator with name {@code name}.
	 * 
	 * @param selectedColumns
	 *            the columns to apply the transformation to
	 * @param currentExampleSet
	 *            the example set
	 * @return the operator for dummy encoding
	 * @throws OperatorCreationException
	 */
	public static SimpleDataPathOperator getOperator(String name, List<SelectedColumn> selectedColumns,
			ExampleSet currentExampleSet) throws OperatorCreationException {
		// A new operator is created on each call.
		Operator dummyEncoding = OperatorService.createOperator(NominalToNumeric.class);

		// The helper sets the operator's attribute selection and returns the selection text used
		// in the note.
		String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(dummyEncoding, selectedColumns);
		String annotationNote = "Apply dummy encoding to the columns " + noteString;

		// Computed from the selected columns and the current example set, then passed with the
		// true flag to SimpleDataPathOperator.
		int positionForNewColumns = SimpleDataPathOperator.getPositionForNewColumns(selectedColumns,
				currentExampleSet);

		// The empty list means no usage statistics entries are recorded for this transformation.
		return new SimpleDataPathOperator(name, dummyEncoding, annotationNote, true, positionForNewColumns,
				SimpleDataPathOperator.getAttributesForStatisticsUpdateFromSelection(selectedColumns),
				new LinkedList<>());
	}
}
