// Stand-in for the SolreVex Studio core: a dense data row backed by a double array.
package com.solrevex.example.table;

import java.util.Arrays;

public class DoubleArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	@Override
	public double get(int index, double defaultValue) {
		return index < data.length ? data[index] : defaultValue;
	}

	@Override
	public void set(int index, double value) {
		if (index >= data.length) {
			int old = data.length;
			data = Arrays.copyOf(data, Math.max(index + 1, old * 2));
			Arrays.fill(data, old, data.length, Double.NaN);
		}
		data[index] = value;
	}

	@Override
	public int size() {
		return data.length;
	}
}
