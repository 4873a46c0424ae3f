// Stand-in for the SolreVex Studio core: a row of numeric values (NaN = missing; category index for nominal).
package com.solrevex.belt.reader;

public interface NumericRow {

	double get(int index);

	int width();

	int position();
}
