/*
 * Exposes a list of key/value weights to a Swing table as two columns. Column 0 is the key, shown
 * as a String; column 1 is the value, declared as Double. Row count and order follow the list
 * exactly.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.tools.I18N;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The attribute weights as a table: one row per attribute with its name and weight.
 */
class WeightsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given, not copied, so the table reads whatever the list holds when it is asked.
	 */
	private final List<KeyAndValue> weights;

	WeightsTableModel(List<KeyAndValue> weights) {
		this.weights = weights;
	}

	@Override
	public int getRowCount() {
		return weights.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		// Any column index other than 0 gets the weight label.
		return column == 0 ? I18N.getGUILabel("model_explorer.weights.attribute.label") : I18N.getGUILabel("model_explorer.weights.weight.label");
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? String.class : Double.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		KeyAndValue weight = weights.get(row);
		// Column 1 returns the entry's value, matching the Double class declared for that column.
		return column == 0 ? weight.getKey() : (Object) weight.getValue();
	}
}
