// Stand-in for the SolreVex Studio core: makes table splitters, seeded by the local seed or the global random generator.
package com.solrevex.example.set;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.tools.RandomGenerator;

public final class TableSplitterWithCompatibility {

	private TableSplitterWithCompatibility() {
	}

	/** The compatibility version may be null (current behaviour). */
	public static TableSplitter create(Table table, double[] ratios, int samplingType, boolean useLocalRandomSeed,
			int seed, OperatorVersion compatibilityVersion) {
		return new TableSplitter(table, ratios, samplingType, RandomGenerator.getRandomGenerator(useLocalRandomSeed, seed));
	}

	/** Two subsets: the first of the share ratio of the rows, the second of the rest. */
	public static TableSplitter create(Table table, double ratio, int samplingType, boolean useLocalRandomSeed,
			int seed, OperatorVersion compatibilityVersion) {
		return create(table, new double[] { ratio, 1 - ratio }, samplingType, useLocalRandomSeed, seed,
				compatibilityVersion);
	}
}
