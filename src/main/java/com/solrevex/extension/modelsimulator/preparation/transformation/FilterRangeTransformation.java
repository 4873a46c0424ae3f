/*
 * Offers a row filter for one numerical column in the preparation dialog. checkIfApplicable checks
 * the selection. addParameterComponents places two bound fields on the parameter panel, and
 * getOperator later reads them and builds an ExampleFilter operator. That operator lists the
 * conditions for rows to drop, joined by OR and then inverted, so only rows meeting none of them
 * remain. The result is wrapped in a SimpleDataPathOperator with a readable description.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.ExampleFilter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Keeps the rows whose value in exactly one selected numerical column lies between a lower and an upper bound (both
 * included; an empty bound does not limit). Rows without a value are removed.
 */
class FilterRangeTransformation extends Transformation {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields are instance state shared between addParameterComponents and getOperator, so the
	 * bounds typed there are what getOperator reads.
	 */
	private final FilterTextField minField = new FilterTextField(10);
	private final FilterTextField maxField = new FilterTextField(10);

	FilterRangeTransformation() {
		super("turbo_prep.transformation.filter_range");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// Exactly one selected column, whose value type is numerical or a subtype of it.
		return selectedColumns.size() == 1
				&& Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumns.get(0).getValueType(), Ontology.NUMERICAL);
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// The same explanation is returned whatever the reason the transformation is not
		// applicable.
		return I18N.getGUILabel("turbo_prep.transformation.filter_range.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		parameterPanel.add(new JLabel(I18N.getGUILabelWithSuffix("turbo_prep.transformation.filter_range.min", ": ")),
				parameterC);
		parameterPanel.add(minField, parameterC);
		parameterPanel.add(new JLabel(I18N.getGUILabelWithSuffix("turbo_prep.transformation.filter_range.max", ": ")),
				parameterC);
		parameterPanel.add(maxField, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		String attributeName = selectedColumns.get(0).getAttributeName();
		String min = minField.getText().trim();
		String max = maxField.getText().trim();
		// The bounds are parsed only to check them; the trimmed text itself goes into the
		// conditions. A bound that is not a number gives null and no operator.
		try {
			if (!min.isEmpty()) {
				Double.parseDouble(min);
			}
			if (!max.isEmpty()) {
				Double.parseDouble(max);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// the rows outside the range or without a value are the ones removed
		List<String[]> outside = new LinkedList<>();
		// Rows without a value are always in the drop list, even with both bounds empty.
		outside.add(new String[] { "filters_entry_key", attributeName + ".is_missing." });
		if (!min.isEmpty()) {
			// Each condition is the attribute, an operator and a value joined by dots. For
			// example, "age" with bounds 5 and 10 gives "age.is_missing.", "age.lt.5" and
			// "age.gt.10". Because lt and gt are strict, rows at exactly 5 or 10 are kept.
			outside.add(new String[] { "filters_entry_key", attributeName + ".lt." + min });
		}
		if (!max.isEmpty()) {
			outside.add(new String[] { "filters_entry_key", attributeName + ".gt." + max });
		}
		Operator filter = OperatorService.createOperator(ExampleFilter.class);
		filter.setListParameter("filters_list", outside);
		// The conditions are joined by OR and the result is inverted. A row with 7 meets no
		// condition and is kept, while 12 meets "gt" and is dropped.
		filter.setParameter("filters_logic_and", "false");
		filter.setParameter("invert_filter", "true");
		// An empty bound is shown as infinity. For example, an empty min and a max of 10 give
		// "Filter age from -∞ to 10".
		return new SimpleDataPathOperator(getName(), filter,
				"Filter " + attributeName + " from " + (min.isEmpty() ? "-\u221e" : min) + " to " + (max.isEmpty() ? "\u221e" : max),
				SimpleDataPathOperator.getAllAttributesForStatisticsUpdate(currentExampleSet), new LinkedList<>());
	}
}
