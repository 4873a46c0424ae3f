/*
 * Draws random category values for each categorical regular column of a table, in proportion to
 * how often each value occurs there. The constructor builds one cumulative probability list per
 * column from dictionary index counts and normalizes it once. getRandomString then picks the first
 * value whose cumulative probability exceeds a uniform draw. All column shufflers use the
 * generator held in the shared rng field.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class NominalShuffler {


    /**
     * Holds one shuffler per categorical column name. Only names seen by the constructor can be
     * drawn from.
     */
    HashMap<String, SingleColumnShuffler> shufflerMap = new HashMap<>();
    RandomGenerator rng;

    /**
     * values and probabilityList stay aligned by position. Each entry of probabilityList is the
     * running total of counts up to and including that value.
     */
    private class SingleColumnShuffler {
        private List<Double> probabilityList = new ArrayList<>();
        TreeMap countSet = new TreeMap<>();
        List<String> values = new ArrayList<>();
        private double sumOfCounts = 0.0d;
        boolean isNormalized = false;

        /**
         * This assigns the enclosing NominalShuffler's rng field, since the inner class declares
         * none, so every column shuffler shares one generator.
         */
        public SingleColumnShuffler(RandomGenerator randomGenerator) {
            rng = randomGenerator;
        }

        /**
         * For counts 3 then 1, probabilityList becomes [3, 4] and sumOfCounts becomes 4.
         */
        public void addCount(String value, double count) {
            countSet.put(value, count);
            values.add(value);
            sumOfCounts +=count;
            probabilityList.add(sumOfCounts);
        }

        /**
         * Dividing by the total turns [3, 4] into [0.75, 1.0]. A second call throws, because
         * dividing again would corrupt the list.
         */
        public void normalizeProbabilities() throws OperatorException {
            if (!isNormalized) {
                probabilityList = probabilityList.stream().map(n -> n / sumOfCounts).collect(Collectors.toList());
                isNormalized = true;
            } else {
              throw new OperatorException("Error in random string generation. Trying to normalize" +
                      "an already normalized probability array.");
            }
        }

        /**
         * With [0.75, 1.0], d = 0.8 skips index 0 and returns values[1]. A value with count 0
         * repeats the previous total and is never chosen. If the counts sum to 0, the entries are
         * NaN, no comparison succeeds and the exception below is thrown.
         */
        public String getRandomString() throws OperatorException {
            double d = rng.nextDoubleInRange(0.0d, 1.0d);
            for (int i = 0; i < probabilityList.size(); i++) {
                if (d < probabilityList.get(i)) {
                    return values.get(i);
                }
            }
            // this should not happen, but need to be defensive.
            throw new OperatorException("Cannot draw a random string. Something seems wrong with the probability normalization?");

        }
    }

    public NominalShuffler(Table table, RandomGenerator rng, Context context) throws OperatorException {
        for (String cName : BeltTools.selectRegularColumns(table).ofCategory(Column.Category.CATEGORICAL).labels()) {
            SingleColumnShuffler s = new SingleColumnShuffler(rng);
            shufflerMap.put(cName, s);
            Column c = table.column(cName);
            Statistics.CategoricalIndexCounts counts = Statistics.compute(c, Statistics.Statistic.INDEX_COUNTS, context).getObject(Statistics.CategoricalIndexCounts.class);
            for (Dictionary.Entry x : c.getDictionary()) {
                // The text value is looked up by dictionary index so that it matches the index
                // used for the count.
                String value = c.getDictionary().get(x.getIndex());
                double count = counts.countForIndex(x.getIndex());
                s.addCount(value, count);
            }
            // Normalization runs once per column, after all its values are added, before any draw.
            s.normalizeProbabilities();
        }
    }

    public String getRandomString(String columnName) {

        try {
            return shufflerMap.get(columnName).getRandomString();
        } catch (OperatorException e) {
            // should not happen; fall back to an empty String
            return "";
        }
    }


}
