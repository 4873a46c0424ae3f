/*
 * Picks the string value that appears most often among the duplicate values it receives, and
 * records whether that pick was unambiguous. Values are counted in a map, the counts sorted
 * highest first, and the top entry returned, while the second entry is only used to detect a tie.
 * The tie flag is an instance field, so isResultObvious describes the most recent
 * getFusionResultString call and must be read after it.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Majority-vote policy for finding the fitting value.
 * 
 */

public class FusionPolicyVoting extends AbstractFusionPolicy {
    /**
     * Set to true at the start of each string fusion and cleared only when the two highest counts
     * are equal.
     */
    private boolean obvious;

    /**
     * Constructor
     */
    public FusionPolicyVoting() {
        super("Voting", "Selects the value that occurs most frequently");
    }

    @Override
    public boolean supportsDateValues() {
        return false;
    }

    @Override
    public boolean supportsNominalValues() {
        return true;
    }

    @Override
    public boolean supportsNumericValues() {
        return false;
    }

    @Override
    public double getFusionResultDouble(List<FusionValue<Double>> values) {
        return 0.0d;
    }

    @Override
    public String getFusionResultString(List<FusionValue<String>> values) {
        obvious = true;
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException();
        } else {
            Map<String, Integer> occurrences = new HashMap<String, Integer>();
            for (FusionValue<String> curFusionValue : values) {
                String curValue = curFusionValue.getValue();
                if (occurrences.containsKey(curValue)) {
                    int curNumber = occurrences.get(curValue) + 1;
                    occurrences.put(curValue, curNumber);
                } else {
                    occurrences.put(curValue, 1);
                }
            }
            // Sorting by descending count puts the winner first; Arrays.sort keeps equal counts in
            // the map's iteration order, so which of two tied values wins is not decided by the
            // values themselves.
            Entry<String, Integer>[] entries = occurrences.entrySet().toArray(new Entry[0]);
            Arrays.sort(entries, new Comparator<Entry<String, Integer>>() {

                @Override
                public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });
            String firstValue = null;
            boolean firstIteration = true;
            int firstCount = 0;
            for (Entry<String, Integer> entry : entries) {
                if (firstIteration) {
                    firstValue = entry.getKey();
                    firstCount = entry.getValue();
                    firstIteration = false;
                } else {
                    // Only the runner-up is compared: for a, b, a the counts are 2 and 1, so a
                    // wins and the result stays obvious; for a, b both count 1 and the flag is
                    // cleared. A single distinct value never reaches this branch and counts as
                    // obvious.
                    if (entry.getValue() == firstCount) {
                        obvious = false;
                    }
                    break;
                }
            }
            return firstValue;
        }
    }

    @Override
    public Date getFusionResultDate(List<FusionValue<Date>> values) {
        return null;
    }

    @Override
    public boolean isResultObvious() {
        return obvious;
    }

}
