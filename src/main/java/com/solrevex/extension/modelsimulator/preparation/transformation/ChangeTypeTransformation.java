/*
 * Offers a change-of-type transformation for a selection of columns that all share one value type,
 * and hands the parameters and the operator to a type-specific panel. addParameterComponents
 * creates and stores the nominal, numerical or date panel according to the first column's value
 * type. getOperator later dispatches on the same type to that stored panel, so it must follow
 * addParameterComponents for the same selection.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JPanel;

class ChangeTypeTransformation extends Transformation {

	private static final long serialVersionUID = 5364579751402735261L;

	/**
	 * At most one of these three panels is created per addParameterComponents call: the one
	 * matching the first column's type.
	 */
	private ChangeTypeNominal changeTypeNominal;

	private ChangeTypeNumerical changeTypeNumerical;

	private ChangeTypeDate changeTypeDate;

	ChangeTypeTransformation() {
		super("turbo_prep.transformation.change_type");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		if (selectedColumns.isEmpty()) {
			return false;
		}
		// Every column must equal the first column's value type and be nominal, numerical or
		// date-time. For example, two nominal columns pass, while a nominal column followed by a
		// numerical one fails at the second.
		int firstType = selectedColumns.get(0).getValueType();
		for (SelectedColumn column : selectedColumns) {
			// all must have same value type
			if (column.getValueType() != firstType) {
				return false;
			}
			if (!(Ontology.ATTRIBUTE_VALUE_TYPE.isA(column.getValueType(), Ontology.NOMINAL) || Ontology.ATTRIBUTE_VALUE_TYPE.isA(column.getValueType(), Ontology.NUMERICAL)
					|| Ontology.ATTRIBUTE_VALUE_TYPE.isA(column.getValueType(), Ontology.DATE_TIME))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics) {
		// Only two explanations exist: one for the empty selection, and a fallback used for every
		// other rejection, including unsupported types.
		if (selectedColumns.isEmpty()) {
			return I18N.getGUILabel("turbo_prep.transformation.change_type.explanation.one_categorical");
		}
		return I18N.getGUILabel("turbo_prep.transformation.change_type.explanation.same_type");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics statistics, JPanel parameterPanel,
			GridBagConstraints parameterC) {
		if (selectedColumns.isEmpty()) {
			return;
		}
		int valueType = selectedColumns.get(0).getValueType();
		// Nominal is tested first, then numerical, then date-time; the first match decides which
		// panel appears.
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			changeTypeNominal = new ChangeTypeNominal(this);
			parameterPanel.add(changeTypeNominal, parameterC);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
			changeTypeNumerical = new ChangeTypeNumerical();
			parameterPanel.add(changeTypeNumerical, parameterC);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			changeTypeDate = new ChangeTypeDate(this);
			parameterPanel.add(changeTypeDate, parameterC);
		}
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet, PreparationStatistics currentStatistics)
			throws OperatorCreationException {
		// Uses the same type checks in the same order as addParameterComponents, so it reaches the
		// panel that method stored.
		int valueType = selectedColumns.get(0).getValueType();
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			return changeTypeNominal.createTransformationOperator(selectedColumns);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
			return changeTypeNumerical.createTransformationOperator(selectedColumns);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			return changeTypeDate.createTransformationOperator(selectedColumns);
		}
		return null;
	}
}
