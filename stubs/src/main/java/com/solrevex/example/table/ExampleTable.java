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

	/** The attribute of the column with that name. */
	default Attribute findAttribute(String name) throws com.solrevex.operator.OperatorException {
		for (Attribute attribute : getAttributes()) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		throw new com.solrevex.operator.OperatorException("No attribute named " + name + " in the table.");
	}

	/** A value stored with the table under the key (null if none). */
	default Object getUserData(String key) {
		return null;
	}

	/** Stores a value with the table under the key; returns the value stored before. */
	default Object setUserData(String key, Object value) {
		throw new UnsupportedOperationException("No user data on " + getClass().getName());
	}

	/** An example set with every column as a regular attribute. */
	ExampleSet createExampleSet();

	ExampleSet createExampleSet(Attribute labelAttribute);

	ExampleSet createExampleSet(Map<Attribute, String> specialAttributes);
}
