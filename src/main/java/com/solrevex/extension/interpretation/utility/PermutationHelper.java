/*
 * Builds a row reader over a random sample, with replacement, of the chosen columns of a table.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.tools.RandomGenerator;

import java.util.Arrays;
import java.util.List;

public class PermutationHelper {
    public static MixedRowReader getBootstrapedTable (Table trainingTable, List<String> names, int permutations, RandomGenerator rng, Context beltContext) {
        int[] intArray = new int[permutations];
        // Each of the permutations indices comes from rng.nextInt(height), so rows may repeat and
        // the sample length equals permutations rather than the table height.
        Arrays.setAll(intArray, i -> rng.nextInt(trainingTable.height()));
        Table permTrainingTable = trainingTable.columns(names).rows(intArray, beltContext);
        return Readers.mixedRowReader(permTrainingTable);
    }

}
