// Stand-in for the SolreVex Studio core: writes a new table of real columns row by row.
package com.solrevex.belt.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;

public final class NumericRowWriter {

	private final List<String> labels;
	private final List<double[]> rows = new ArrayList<>();
	private double[] row;

	NumericRowWriter(List<String> labels) {
		this.labels = new ArrayList<>(labels);
	}

	/** Starts the next row; its values are missing (NaN) until set. */
	public void move() {
		row = new double[labels.size()];
		Arrays.fill(row, Double.NaN);
		rows.add(row);
	}

	public void set(int column, double value) {
		row[column] = value;
	}

	public int width() {
		return labels.size();
	}

	public Table create() {
		List<Column> columns = new ArrayList<>();
		for (int c = 0; c < labels.size(); c++) {
			NumericBuffer buffer = Buffers.realBuffer(rows.size());
			for (int r = 0; r < rows.size(); r++) {
				buffer.set(r, rows.get(r)[c]);
			}
			columns.add(buffer.toColumn());
		}
		return new Table(labels, columns, new LinkedHashMap<>(), rows.size());
	}
}
