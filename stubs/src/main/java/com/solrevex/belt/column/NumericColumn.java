// Stand-in for the SolreVex Studio core: a real or 53 bit integer column backed by a double array.
package com.solrevex.belt.column;

public final class NumericColumn extends Column {

	private static final long serialVersionUID = 1L;

	private final ColumnType<Void> type;
	private final double[] data;

	/** The array is taken over, not copied; integer values are rounded, infinities kept. */
	public NumericColumn(ColumnType<Void> type, double[] data) {
		this.type = type;
		this.data = data;
		if (type.id() == TypeId.INTEGER_53_BIT) {
			for (int i = 0; i < data.length; i++) {
				if (!Double.isNaN(data[i]) && !Double.isInfinite(data[i])) {
					data[i] = Math.round(data[i]);
				}
			}
		}
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public ColumnType<Void> type() {
		return type;
	}

	@Override
	public double getNumeric(int row) {
		return data[row];
	}

	@Override
	public Object getObject(int row) {
		return Double.isNaN(data[row]) ? null : data[row];
	}

	/** The given rows in order; a negative row gives a missing value. */
	@Override
	public Column rows(int[] rows, boolean preferView) {
		double[] d = new double[rows.length];
		for (int i = 0; i < rows.length; i++) {
			d[i] = rows[i] < 0 ? Double.NaN : data[rows[i]];
		}
		return new NumericColumn(type, d);
	}
}
