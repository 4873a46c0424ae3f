// Stand-in for the SolreVex Studio core: a data set of examples (rows) over attributes with roles.
package com.solrevex.example;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.ResultObject;

import java.util.Iterator;

public interface ExampleSet extends ResultObject, IODataTable, Iterable<Example>, Cloneable {

	Attributes getAttributes();

	int size();

	Example getExample(int index);

	ExampleTable getExampleTable();

	@Override
	Iterator<Example> iterator();

	/**
	 * A statistic of the attribute's values ({@link Statistics} names: minimum, maximum, average, variance,
	 * sum, unknown, count, mode, least), computed when first asked for and again after recalculation.
	 */
	double getStatistics(Attribute attribute, String statisticsName);

	/** A statistic with a parameter: "count" of one nominal value. */
	double getStatistics(Attribute attribute, String statisticsName, String parameter);

	void recalculateAllAttributeStatistics();

	void recalculateAttributeStatistics(Attribute attribute);

	/** A view on the same data with cloned attributes. */
	ExampleSet clone();

	/** A value stored with the example set under the key (null if none). */
	default Object getUserData(String key) {
		return null;
	}

	/** Stores a value with the example set under the key; returns the value stored before. */
	default Object setUserData(String key, Object value) {
		throw new UnsupportedOperationException("No user data on " + getClass().getName());
	}

	/** A deep copy, data included. */
	@Override
	ExampleSet copy();
}
