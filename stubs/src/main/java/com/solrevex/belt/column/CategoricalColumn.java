// Stand-in for the SolreVex Studio core: a nominal column of category indices into a dictionary (0 = missing).
package com.solrevex.belt.column;

public final class CategoricalColumn extends Column {

	private static final long serialVersionUID = 1L;

	private final int[] data;
	private final Dictionary dictionary;

	public CategoricalColumn(int[] data, Dictionary dictionary) {
		this.data = data;
		this.dictionary = dictionary;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public ColumnType<String> type() {
		return ColumnType.NOMINAL;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	/** The category index of a row, 0 when missing. */
	public int getIndex(int row) {
		return data[row];
	}

	@Override
	public double getNumeric(int row) {
		return data[row] == 0 ? Double.NaN : data[row];
	}

	@Override
	public Object getObject(int row) {
		return dictionary.get(data[row]);
	}

	/** The given rows in order; a negative row gives a missing value. */
	@Override
	public Column rows(int[] rows, boolean preferView) {
		int[] d = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			d[i] = rows[i] < 0 ? 0 : data[rows[i]];
		}
		return new CategoricalColumn(d, dictionary);
	}
}
