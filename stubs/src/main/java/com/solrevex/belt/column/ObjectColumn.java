// Stand-in for the SolreVex Studio core: a column of objects (text, time, ...) backed by an array.
package com.solrevex.belt.column;

public class ObjectColumn<T> extends Column {

	private static final long serialVersionUID = 1L;

	private final ColumnType<T> type;
	private final Object[] data;

	public ObjectColumn(ColumnType<T> type, Object[] data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public ColumnType<T> type() {
		return type;
	}

	@Override
	public double getNumeric(int row) {
		return Double.NaN;
	}

	@Override
	public Object getObject(int row) {
		return data[row];
	}

	/** The given rows in order; a negative row gives a missing value. */
	@Override
	public Column rows(int[] rows, boolean preferView) {
		Object[] d = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			d[i] = rows[i] < 0 ? null : data[rows[i]];
		}
		return create(type, d);
	}

	static Column create(ColumnType<?> type, Object[] data) {
		return type.id() == TypeId.DATE_TIME ? new DateTimeColumn(data) : new ObjectColumn<>(type, data);
	}
}
