// Stand-in for the SolreVex Studio core: the string <-> index mapping of a nominal attribute.
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.List;

public interface NominalMapping extends Cloneable, Serializable {

	/** The index of the value, adding it if new; -1 for null. */
	int mapString(String value);

	/** The value of an index; throws if the index is not mapped. */
	String mapIndex(int index);

	/** The index of the value, or -1 if it is not mapped. */
	int getIndex(String value);

	List<String> getValues();

	int size();

	void clear();

	String getPositiveString();

	int getPositiveIndex();

	String getNegativeString();

	int getNegativeIndex();

	Object clone();
}
