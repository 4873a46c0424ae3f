// Stand-in for the SolreVex Studio core: a table of rows of doubles with named columns, nominal columns mapped to indices.
package com.solrevex.datatable;

public interface DataTable extends Iterable<DataTableRow> {

	String getName();

	int getNumberOfColumns();

	String getColumnName(int column);

	int getNumberOfRows();

	DataTableRow getRow(int index);

	void add(DataTableRow row);

	/** Whether values of the column are indices of mapped strings. */
	boolean isNominal(int column);

	/** The index of the string in the column's mapping; unknown strings are added. */
	int mapString(int column, String value);

	String mapIndex(int column, int index);

	/** The row's value in the column as text: the mapped string of a nominal column, else the number. */
	default String getValueAsString(DataTableRow row, int column) {
		double value = row.getValue(column);
		if (Double.isNaN(value)) {
			return "?";
		}
		return isNominal(column) ? mapIndex(column, (int) value) : String.valueOf(value);
	}
}
