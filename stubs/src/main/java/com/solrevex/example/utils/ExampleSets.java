// Stand-in for the SolreVex Studio core: entry points to build example sets and tables.
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.GrowingExampleTable;
import com.solrevex.example.table.MemoryExampleTable;

import java.util.Arrays;
import java.util.List;

public final class ExampleSets {

	private ExampleSets() {}

	/** A builder of an example set over these attributes (their table indexes become their positions). */
	public static ExampleSetBuilder from(List<Attribute> attributes) {
		return new ExampleSetBuilder(attributes);
	}

	public static ExampleSetBuilder from(Attribute... attributes) {
		return new ExampleSetBuilder(Arrays.asList(attributes));
	}

	/** An empty in-memory table over these attributes. */
	public static GrowingExampleTable createTableFrom(List<Attribute> attributes) {
		return new MemoryExampleTable(attributes);
	}
}
