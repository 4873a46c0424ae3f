// Stand-in for the SolreVex Studio core: a named matrix of numbers with labelled columns (and rows).
package com.solrevex.operator.visualization.dependencies;

import com.solrevex.operator.ResultObjectAdapter;

public class NumericalMatrix extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] columnNames;
	private final double[][] matrix;
	private final boolean symmetrical;

	/** A square matrix whose rows are labelled like its columns. */
	public NumericalMatrix(String name, String[] columnNames, double[][] matrix, boolean symmetrical) {
		this.name = name;
		this.columnNames = columnNames;
		this.matrix = matrix;
		this.symmetrical = symmetrical;
	}

	@Override
	public String getName() {
		return name;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public int getNumberOfRows() {
		return matrix.length;
	}

	public int getNumberOfColumns() {
		return columnNames.length;
	}

	/** The row's label: the name of the column at its index (as the rows are labelled like the columns). */
	public String getRowName(int row) {
		return row < columnNames.length ? columnNames[row] : String.valueOf(row);
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public double getValue(int row, int column) {
		return matrix[row][column];
	}

	@Override
	public String toResultString() {
		StringBuilder b = new StringBuilder(name).append("\n,").append(String.join(",", columnNames));
		for (int row = 0; row < matrix.length; row++) {
			b.append('\n').append(row < columnNames.length ? columnNames[row] : String.valueOf(row));
			for (double value : matrix[row]) {
				b.append(',').append(value);
			}
		}
		return b.toString();
	}

	public NumericalMatrix(String name, String[] columnNames, Jama.Matrix matrix, boolean symmetrical) {
		this(name, columnNames, matrix.getArray(), symmetrical);
	}
}
