// Stand-in for the SolreVex Studio core: a sparse data row; columns never set read as 0.
package com.solrevex.example.table;

import java.util.TreeMap;

public class DoubleSparseArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private final TreeMap<Integer, Double> values = new TreeMap<>();

	public DoubleSparseArrayDataRow() {}

	public DoubleSparseArrayDataRow(int size) {}

	@Override
	public double get(int index, double defaultValue) {
		Double value = values.get(index);
		return value == null ? 0d : value;
	}

	@Override
	public void set(int index, double value) {
		if (value == 0d) {
			values.remove(index);
		} else {
			values.put(index, value);
		}
	}

	@Override
	public int size() {
		return values.isEmpty() ? 0 : values.lastKey() + 1;
	}
}
