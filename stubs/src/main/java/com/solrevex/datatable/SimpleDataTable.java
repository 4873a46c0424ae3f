// Stand-in for the SolreVex Studio core: a data table held in memory; a column is nominal once strings are mapped for it.
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleDataTable implements DataTable {

	private final String name;
	private final String[] columns;
	private final List<DataTableRow> rows = new ArrayList<>();
	private final Map<Integer, List<String>> mappings = new HashMap<>();

	public SimpleDataTable(String name, String[] columns) {
		this.name = name;
		this.columns = columns;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumberOfColumns() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public int getNumberOfRows() {
		return rows.size();
	}

	@Override
	public DataTableRow getRow(int index) {
		return rows.get(index);
	}

	@Override
	public void add(DataTableRow row) {
		rows.add(row);
	}

	@Override
	public boolean isNominal(int column) {
		return mappings.containsKey(column);
	}

	@Override
	public int mapString(int column, String value) {
		List<String> mapping = mappings.computeIfAbsent(column, c -> new ArrayList<>());
		int index = mapping.indexOf(value);
		if (index < 0) {
			mapping.add(value);
			index = mapping.size() - 1;
		}
		return index;
	}

	@Override
	public String mapIndex(int column, int index) {
		return mappings.get(column).get(index);
	}

	@Override
	public Iterator<DataTableRow> iterator() {
		return rows.iterator();
	}
}
