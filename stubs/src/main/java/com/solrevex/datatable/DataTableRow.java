// Stand-in for the SolreVex Studio core: one row of a data table.
package com.solrevex.datatable;

public interface DataTableRow {

	String getId();

	double getValue(int index);

	int getNumberOfValues();
}
