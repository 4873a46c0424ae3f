// Stand-in for the SolreVex Studio core: a table for a report, read cell by cell.
package com.solrevex.report;

public interface Tableable extends Reportable {

	void prepareReporting();

	void finishReporting();

	/** Whether row 0 holds the column headers (else getColumnName gives them). */
	boolean isFirstLineHeader();

	boolean isFirstColumnHeader();

	int getRowNumber();

	int getColumnNumber();

	String getColumnName(int columnIndex);

	String getCell(int row, int column);
}
