/*
 * Copies an example set into rows of objects once, at construction, for a Swing table. With a
 * result set, the given attributes and their aggregates define the columns. Otherwise the
 * group-combination set's attributes are shown with no aggregates. PivotTableCellRenderer then
 * formats the Double and "?" cells this model stores.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The cells of a pivot table: one row per combination of the grouping columns, the grouping columns first, then one
 * column per aggregate and index value. Without aggregates it shows the group combinations alone.
 */
public class PivotTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final Attribute[] attributes;
	private final AggregationAttribute[] aggregationAttributes;
	private final List<Object[]> rows = new ArrayList<>();

	public PivotTableModel(ExampleSet result, Attribute[] resultAttributes, AggregationAttribute[] aggregationAttributes,
			List<SelectedColumn> groupingColumns, ExampleSet groupCombinationSet, SelectedColumn indexColumn,
			PivotViewer.IndexOrder indexOrder, ExampleSet originalExampleSet, PivotFilter indexFilter) {
		// With neither a result nor a combination set, the model has no rows and no columns.
		ExampleSet shown = result != null ? result : groupCombinationSet;
		if (result != null) {
			this.attributes = resultAttributes;
			this.aggregationAttributes = aggregationAttributes;
		} else {
			List<Attribute> groups = new ArrayList<>();
			if (shown != null) {
				shown.getAttributes().allAttributes().forEachRemaining(groups::add);
			}
			this.attributes = groups.toArray(new Attribute[0]);
			// An array of nulls of the same length, so every column reads as a grouping column.
			this.aggregationAttributes = new AggregationAttribute[attributes.length];
		}
		if (shown != null) {
			for (Example example : shown) {
				Object[] row = new Object[attributes.length];
				for (int i = 0; i < attributes.length; i++) {
					double value = example.getValue(attributes[i]);
					// Missing values become "?", numerical ones stay Double (for example 3.0,
					// later shown as 3), and others take their text value.
					row[i] = Double.isNaN(value) ? "?" : attributes[i].isNumerical() ? (Object) value
							: example.getValueAsString(attributes[i]);
				}
				rows.add(row);
			}
		}
	}

	/** The aggregate a column shows, null for a grouping column. */
	public AggregationAttribute getAggregationAttribute(int column) {
		// The check is bounded by the aggregate array, which may be shorter than the column list;
		// an index outside it gives null rather than an exception.
		return column >= 0 && column < aggregationAttributes.length ? aggregationAttributes[column] : null;
	}

	public Attribute getAttribute(int column) {
		return attributes[column];
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return attributes.length;
	}

	@Override
	public String getColumnName(int column) {
		return attributes[column].getName();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}
}
