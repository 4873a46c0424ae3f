/*
 * Builds a step that drops the selected columns from the data. It has no parameters and is offered
 * only when at least one column, but not every column, is selected. It produces an attribute
 * filter with its selection inverted, so the chosen columns are removed and all others pass
 * through.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.AttributeSelectionHelper;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

class RemoveTransformation extends Transformation {
	private static final long serialVersionUID = 1507087360430426285L;

	RemoveTransformation() {
		super("turbo_prep.transformation.remove");
	}

	/**
	 * The selection must be non-empty and smaller than the total attribute count, so at least one
	 * column remains. For example, with 5 attributes, selecting 1 to 4 is allowed, while 0 or 5 is
	 * rejected.
	 */
	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have selection but may not be all
		return !selectedColumns.isEmpty() && selectedColumns.size() < currentExampleSet.getAttributes().allSize();
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// must have selection but may not be all
		return I18N.getGUILabel("turbo_prep.transformation.remove.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// nothing to do
	}

	/**
	 * The note is "Remove " plus the description the selection helper returns. Both lists handed
	 * to the data path operator are empty.
	 */
	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		// select inverse of selection
		Operator removeOperator = OperatorService.createOperator(AttributeFilter.class);
		// Inverting the filter makes the chosen columns the ones dropped instead of the ones kept.
		removeOperator.setParameter("invert_selection", "true");

		// determine the target attributes
		String noteString = AttributeSelectionHelper.setAttributeSelectionParameters(removeOperator, selectedColumns);

		// build the final operator
		return new SimpleDataPathOperator(getName(), removeOperator, "Remove " + noteString, new LinkedList<>(), new LinkedList<>());
	}
}
