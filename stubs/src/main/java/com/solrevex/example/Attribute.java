// Stand-in for the SolreVex Studio core: a column of an example set (name, value type, table index, mapping).
package com.solrevex.example;

import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Annotations;

import java.io.Serializable;

public interface Attribute extends Cloneable, Serializable {

	String getName();

	void setName(String name);

	/** The column of the example table that holds the values, or -1 while not in a table. */
	int getTableIndex();

	void setTableIndex(int index);

	/** One of the {@link com.solrevex.tools.Ontology} value types. */
	int getValueType();

	int getBlockType();

	boolean isNominal();

	boolean isNumerical();

	boolean isDateTime();

	/** The nominal mapping; numerical and date attributes have none and throw. */
	NominalMapping getMapping();

	void setMapping(NominalMapping mapping);

	double getValue(DataRow row);

	void setValue(DataRow row, double value);

	Annotations getAnnotations();

	/** A copy that shares the nominal mapping. */
	Attribute clone();

	/** How the attribute was constructed; an attribute that no generation made is constructed by its name. */
	default String getConstruction() {
		return getName();
	}
}
