/*
 * Scales numeric regular columns into the range their values spanned in a reference table. The
 * constructor records each column's minimum and maximum, ignoring NaN. apply maps values to (x -
 * min) / (max - min), and inverse_apply undoes that. Columns that were not recorded pass through
 * unchanged.
 */
package com.solrevex.extension.interpretation.utility;

import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.tools.belt.BeltTools;

import java.util.HashMap;
import java.util.Map;

public class MinMaxNormalizer {

    /**
     * Both maps are keyed by column name and are filled only in the constructor.
     */
    Map<String, Double> minMap = new HashMap<>();
    Map<String, Double> maxMap = new HashMap<>();

    /**
     * The reductions start from the largest double values so that the first non-NaN value replaces
     * them. A column that is empty or all NaN keeps min = Double.MAX_VALUE and max =
     * -Double.MAX_VALUE.
     */
    public MinMaxNormalizer(Table table, Context context) {
        for (String cName : BeltTools.selectRegularColumns(table).ofCategory(Column.Category.NUMERIC).labels()) {
            double min = table.transform(cName).reduceNumeric(Double.MAX_VALUE,
                    (a, b) -> Double.isNaN(b) ? a : Math.min(a, b), context);
            double max = table.transform(cName).reduceNumeric(-Double.MAX_VALUE,
                    (a, b) -> Double.isNaN(b) ? a : Math.max(a, b), context);
            minMap.put(cName, min);
            maxMap.put(cName, max);
        }
    }

    /**
     * With min 10 and max 30, x = 20 becomes 0.5, while 40 becomes 1.5, because values are not
     * clipped. A column whose min equals its max divides by zero. Columns that are not numeric, or
     * were absent at construction, are copied as they are.
     */
    public Table apply(Table table, Context context) {
        TableBuilder builder = Builders.newTableBuilder(table.height());
        for (String columnName : table.labels()) {
            if (minMap.containsKey(columnName)) {
                NumericBuffer normalized = table.transform(columnName).applyNumericToReal(x ->
                        (x - minMap.get(columnName)) / (maxMap.get(columnName) - minMap.get(columnName)), context);
                builder.add(columnName, normalized.toColumn());
            } else {
                builder.add(columnName, table.column(columnName));
            }
        }
        return builder.build(context);
    }

    /**
     * This reverses apply. With min 10 and max 30, 0.5 becomes 0.5 * 20 + 10 = 20. Output columns
     * are real-valued even if the input was integer.
     */
    public Table inverse_apply(Table table, Context context) {
        TableBuilder builder = Builders.newTableBuilder(table.height());
        for (String columnName : table.labels()) {
            if (minMap.containsKey(columnName)) {
                NumericBuffer normalized = table.transform(columnName).applyNumericToReal(x ->
                        x * (maxMap.get(columnName) - minMap.get(columnName)) + minMap.get(columnName), context);
                builder.add(columnName, normalized.toColumn());
            } else {
                builder.add(columnName, table.column(columnName));
            }
        }
        return builder.build(context);
    }

}
