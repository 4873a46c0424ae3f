package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.operator.Operator;

import java.util.List;
import java.util.StringJoiner;

/**
 * Sets the attribute selection of an operator to the selected columns.
 */
public final class AttributeSelectionHelper {

	private AttributeSelectionHelper() {}

	/**
	 * One column is selected as "single", more as "subset"; the returned note names the columns, separated by
	 * commas.
	 */
	public static String setAttributeSelectionParameters(Operator operator, List<SelectedColumn> selectedColumns) {
		StringJoiner attributes = new StringJoiner("|");
		StringJoiner note = new StringJoiner(", ");
		for (SelectedColumn column : selectedColumns) {
			attributes.add(column.getAttributeName());
			note.add(column.getAttributeName());
		}
		if (selectedColumns.size() == 1) {
			operator.setParameter("attribute_filter_type", "single");
			operator.setParameter("attribute", selectedColumns.get(0).getAttributeName());
		} else {
			operator.setParameter("attribute_filter_type", "subset");
			operator.setParameter("attributes", attributes.toString());
		}
		return note.toString();
	}
}
