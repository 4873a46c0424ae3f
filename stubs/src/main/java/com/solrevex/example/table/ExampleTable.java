// Stand-in for the SolreVex Studio core: the data of example sets, rows of values by column.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

import java.io.Serializable;
import java.util.Map;

public interface ExampleTable extends Serializable {

	int size();

	DataRow getDataRow(int index);

	/** The attributes of the table's columns (removed columns left out). */
	Attribute[] getAttributes();

	/** The attribute of a column, or null if the column was removed. */
	Attribute getAttribute(int index);

	int getAttributeCount();

	int getNumberOfAttributes();

	/** Appends a column for the attribute, sets its table index and returns it. */
	int addAttribute(Attribute attribute);

	void removeAttribute(Attribute attribute);

	/** An example set with every column as a regular attribute. */
	ExampleSet createExampleSet();

	ExampleSet createExampleSet(Attribute labelAttribute);

	ExampleSet createExampleSet(Map<Attribute, String> specialAttributes);
}
