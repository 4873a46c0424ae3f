// Stand-in for the SolreVex Studio core: a row of mixed values read numerically, as category index or as object.
package com.solrevex.belt.reader;

public interface MixedRow {

	double getNumeric(int index);

	int getIndex(int index);

	Object getObject(int index);

	<T> T getObject(int index, Class<T> type);

	int width();

	int position();
}
