/*
 * Offers a row filter on one selected column: a combo box of filter conditions and a text field
 * for the comparison value, with the field enabled only for conditions that take a value. When the
 * transformation is applied, getOperator reads both controls and builds an ExampleFilter operator
 * with a single filter entry made of the column name, the condition's symbol and the value. It
 * wraps that operator in a SimpleDataPathOperator with a readable description and the condition
 * name as a usage statistic. The combo box and field are instance state, so their settings carry
 * over between calls.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.CustomFilter.CustomFilters;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.ExampleFilter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Keeps the rows whose value in exactly one selected column meets a condition (missing, equal to a value, ...).
 */
class FilterTransformation extends Transformation {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists every CustomFilters constant in declaration order; as the array is not empty, the
	 * first one starts out selected.
	 */
	private final JComboBox<CustomFilters> conditionBox = new JComboBox<>(CustomFilters.values());
	private final FilterTextField valueField = new FilterTextField(18);

	FilterTransformation() {
		super("turbo_prep.transformation.filter");
		// Shows each condition's label instead of its enum name; any other value, such as null, is
		// passed through unchanged.
		conditionBox.setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Object label = value instanceof CustomFilters ? ((CustomFilters) value).getLabel() : value;
				return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
			}
		});
		conditionBox.addActionListener(e -> valueField.setEnabled(needsValue()));
	}

	/**
	 * True for every condition except MISSING and NOT_MISSING, and also true when nothing is
	 * selected.
	 */
	private boolean needsValue() {
		CustomFilters condition = (CustomFilters) conditionBox.getSelectedItem();
		return condition != CustomFilters.MISSING && condition != CustomFilters.NOT_MISSING;
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// getOperator reads element 0 of the list, so this check is what keeps that access valid.
		return selectedColumns.size() == 1;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// Column count is the only reason this transformation is refused, so one fixed text serves
		// for every case.
		return I18N.getGUILabel("turbo_prep.transformation.filter.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		parameterPanel.add(conditionBox, parameterC);
		parameterPanel.add(valueField, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		CustomFilters condition = (CustomFilters) conditionBox.getSelectedItem();
		// With nothing selected, no step is produced.
		if (condition == null) {
			return null;
		}
		String attributeName = selectedColumns.get(0).getAttributeName();
		// Value-free conditions get an empty value, so the entry ends with the separator dot.
		String value = needsValue() ? valueField.getText() : "";
		Operator filter = OperatorService.createOperator(ExampleFilter.class);
		List<String[]> conditions = new LinkedList<>();
		// For column age and value 30 the entry reads "age." plus the condition's symbol plus
		// ".30".
		conditions.add(new String[] { "filters_entry_key", attributeName + "." + condition.getSymbol() + "." + value });
		filter.setListParameter("filters_list", conditions);
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		usageStats.add(new UsageStatisticsEntry("condition", condition.name()));
		// trim removes the trailing space left by an empty value. Filtering drops rows, which
		// changes the data of every column, so statistics are requested for all attributes.
		return new SimpleDataPathOperator(getName(), filter,
				("Filter " + attributeName + " " + condition.getLabel() + " " + value).trim(),
				SimpleDataPathOperator.getAllAttributesForStatisticsUpdate(currentExampleSet), usageStats);
	}
}
