package com.solrevex.extension.statistical_process_control.utility;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a dataColumn into groups represented by separate List<Double> objects. The key is the group designation, the
 * given double list represents the samples.
 */
public class ColumnSplitter {


    /**
     * Will split this data column into separate lists according to the grouping column
     *
     * @param dataColumn   a numeric feature type holding the sample values to be split up into sample groups
     * @param groupColumn a nominal feature type specifying the sample compartments
     * @return a map containing splitted samples
     */
    public static Map<String, List<Double>> splitColumn(Column dataColumn, Column groupColumn) {
        // get number of groups
        Map mapping = groupColumn.getDictionary().createInverse();
        // The dictionary size is only a capacity hint. Groups that never occur in a row get no
        // entry in the result.
        Map<String, List<Double>> splitted = new HashMap<>(mapping.size());

        // the readers move "in parallel" among all the columns, we need for a single split one group column and a
        // temporary data column.
        MixedRowReader mrr = Readers.mixedRowReader(dataColumn, groupColumn);
        // The reader starts before the first row, so move() must come before any get.
        while (mrr.hasRemaining()) {
            mrr.move();
            // extract the group name from the correct reader
            String group = mrr.getObject(1, String.class);
            double value = mrr.getObject(0, Double.class);
            // Each group list keeps its samples in row order. The order of groups in the HashMap
            // is not defined.
            if (!splitted.containsKey(group)) { // first sample of this group
                splitted.put(group, new ArrayList<>());
            }
            splitted.get(group).add(value);
        }
        return splitted;
    }

}
