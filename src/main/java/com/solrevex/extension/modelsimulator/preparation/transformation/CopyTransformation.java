/*
 * Copies the first selected column under a new name. It reuses the name entry inherited from
 * RenameTransformation and produces an AttributeCopy operator wrapped as a data-path step.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.AttributeCopy;
import com.solrevex.tools.OperatorService;

import java.util.LinkedList;
import java.util.List;

class CopyTransformation extends RenameTransformation {

	private static final long serialVersionUID = -2657773849713513705L;

	CopyTransformation() {
		super("turbo_prep.transformation.copy");
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) throws OperatorCreationException {
		Operator copyOperator = OperatorService.createOperator(AttributeCopy.class);
		// Only the first selected column is copied, and the new name is the inherited field's text
		// exactly as entered.
		String attributeName = selectedColumns.get(0).getAttributeName();
		String newName = newNameField.getText();
		copyOperator.setParameter("attribute_name", attributeName);
		copyOperator.setParameter("new_name", newName);
		// The copy is placed one position after the position computed for new columns. Statistics
		// are gathered only for the new column, and no usage statistics entries are added.
		int positionForNewColumns = SimpleDataPathOperator.getPositionForNewColumns(selectedColumns, currentExampleSet) + 1;
		return new SimpleDataPathOperator(getName(), copyOperator, "Copy " + attributeName + " to " + newName, true, positionForNewColumns, SimpleDataPathOperator.getSingleAttributeForStatistics(newName), new LinkedList<>());
	}

}
