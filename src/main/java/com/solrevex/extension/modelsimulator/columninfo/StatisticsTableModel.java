package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.tools.I18N;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Statistics by name: one row per name in the list's order with its value from the map.
 */
class StatisticsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<String> names;
	private final Map<String, ?> values;
	private final Class<?> valueClass;

	StatisticsTableModel(List<String> names, Map<String, ?> values, Class<?> valueClass) {
		this.names = names;
		this.values = values;
		this.valueClass = valueClass;
	}

	@Override
	public int getRowCount() {
		return names.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? I18N.getGUILabel("model_explorer.columninfo.statistic.label") : I18N.getGUILabel("model_explorer.columninfo.value.label");
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// the values may be formatted text (numbers formatted as integers where they are whole)
		return column == 0 || !values.values().stream().allMatch(valueClass::isInstance) ? String.class : valueClass;
	}

	@Override
	public Object getValueAt(int row, int column) {
		String name = names.get(row);
		return column == 0 ? name : values.get(name);
	}
}
