// Stand-in for the SolreVex Studio core: the sorting directions that sorting operators name.
package com.solrevex.example.set;

public final class SortedExampleSet {

	public static final String[] SORTING_DIRECTIONS = { "increasing", "decreasing" };

	private SortedExampleSet() {}
}
