// Stand-in for the SolreVex Studio core: an example table rows can be appended to.
package com.solrevex.example.table;

public interface GrowingExampleTable extends ExampleTable {

	void addDataRow(DataRow row);
}
