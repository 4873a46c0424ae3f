/*
 * Pivots a table in one pass per aggregation. pivot resolves the pipe-separated group-by names and
 * the aggregation list, gives each row a group index and a grouping value, then calls aggregate
 * once for every pair of grouping value and aggregation. Each call yields a column with one row
 * per group. The group-by values of each group's first row lead the result, followed by the
 * aggregate columns labeled function(column)_value. Apart from the version, the operator and the
 * optional fixed grouping values, a Pivot keeps no state between calls, so one instance can pivot
 * several tables into the same column set.
 */
package com.solrevex.extension.blending.operator.pivot;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.math.aggregation.AggregationCollector;
import com.solrevex.math.aggregation.AggregationFunction;
import com.solrevex.math.aggregation.AggregationManager;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.belt.BeltTools;
import com.solrevex.tools.container.Pair;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * The pivot engine: groups the rows by the group-by columns (one output row per combination, in order of first
 * appearance), spreads the values of the grouping column into columns and fills them with the aggregates of the
 * aggregation columns. Without a grouping column each aggregate gives one column.
 */
public class Pivot {

    /**
     * Joins the aggregate label and the formatted grouping value, as in sum(price)_red.
     */
    private static final String SEPARATOR = "_";

    private final OperatorVersion version;
    private final Operator operator;
    /**
     * When set, these replace the values found in the data, so later tables get exactly these
     * columns; rows with any other grouping value go into no aggregate column.
     */
    private final Set<Object> groupingValues;

    /**
     * @param version
     *         the version deciding the available aggregation functions
     * @param operator
     *         the operator for errors and the execution context
     * @param groupingValues
     *         the values of the grouping column that become columns; null to take those of the data
     */
    public Pivot(final OperatorVersion version, final Operator operator, final Set<Object> groupingValues) {
        this.version = version;
        this.operator = operator;
        this.groupingValues = groupingValues;
    }

    /**
     * Pivots the table.
     *
     * @return the pivoted table and the grouping values that became columns
     */
    public Pair<Table, Set<Object>> pivot(final Table table, final String groupByColumns, final String groupingColumn,
                                         final List<String[]> aggregationFunctionPairs, final boolean defaultAggregation,
                                         final String defaultAggregationFunction) throws OperatorException {
        // Only the default function is checked against these managers right away; a listed pair's
        // function is checked later, in aggregate.
        Map<String, Supplier<AggregationManager>> managers = AggregationSelector.getAggregationManagers(version);
        // The set drops repeated names and keeps first order, so "a|b|a" groups by a and b once
        // each.
        List<String> groupBy = new ArrayList<>(new LinkedHashSet<>(split(groupByColumns)));
        // An empty grouping name counts as no grouping column, which gives one aggregate column
        // per aggregation.
        String grouping = groupingColumn == null || groupingColumn.isEmpty() ? null : groupingColumn;
        for (String name : groupBy) {
            requireColumn(table, name, PivotOperator.PARAMETER_GROUP_BY);
        }
        if (grouping != null) {
            requireColumn(table, grouping, PivotOperator.PARAMETER_COLUMN_GROUPING);
        }

        // the aggregations: the listed pairs, then every other column the default function accepts
        List<String[]> aggregations = new ArrayList<>();
        for (String[] pair : aggregationFunctionPairs) {
            requireColumn(table, pair[0], PivotOperator.PARAMETER_AGGREGATIONS);
            aggregations.add(pair);
        }
        if (defaultAggregation) {
            Supplier<AggregationManager> supplier = managers.get(defaultAggregationFunction);
            if (supplier == null) {
                throw new UserError(operator, "pivot.unknown_function", defaultAggregationFunction);
            }
            // Group-by, grouping and listed columns are not aggregated again by default; a null
            // grouping is added too but matches no label.
            Set<String> listed = new LinkedHashSet<>(groupBy);
            listed.add(grouping);
            aggregationFunctionPairs.forEach(pair -> listed.add(pair[0]));
            for (String label : table.labels()) {
                // A column joins only if the default function gives a result type for it; these
                // pairs follow the listed ones, in table order.
                if (!listed.contains(label) && supplier.get().checkColumnType(table.column(label).type()) != null) {
                    aggregations.add(new String[]{label, defaultAggregationFunction});
                }
            }
        }

        // group rows by the group-by values, in order of first appearance
        Map<List<Object>, Integer> groups = new LinkedHashMap<>();
        // groupOfRow maps each row to its group index, and firstRows holds each group's first row,
        // in group order.
        int[] groupOfRow = new int[table.height()];
        List<Integer> firstRows = new ArrayList<>();
        for (int row = 0; row < table.height(); row++) {
            List<Object> key = new ArrayList<>(groupBy.size());
            for (String name : groupBy) {
                key.add(value(table.column(name), row));
            }
            // Keys compare as lists of boxed values, so rows whose values are all equal, missing
            // ones included as null, share a group. With no group-by columns every key is the
            // empty list, so all rows form one group, and an empty table gives none.
            Integer group = groups.get(key);
            if (group == null) {
                group = groups.size();
                groups.put(key, group);
                firstRows.add(row);
            }
            groupOfRow[row] = group;
        }
        int numberOfGroups = groups.size();

        // the grouping values that become columns, sorted
        List<Object> values = new ArrayList<>();
        Object[] groupingOfRow = new Object[table.height()];
        if (grouping != null) {
            Column groupingCol = table.column(grouping);
            // The TreeSet sorts and deduplicates with VALUE_ORDER, so two values with the same
            // text that are not both Double count as one.
            Set<Object> found = new TreeSet<>(VALUE_ORDER);
            for (int row = 0; row < table.height(); row++) {
                groupingOfRow[row] = value(groupingCol, row);
                // Missing grouping values get no column, and their rows never match a non-null
                // value in aggregate.
                if (groupingOfRow[row] != null) {
                    found.add(groupingOfRow[row]);
                }
            }
            // Fixed values override the found ones, while groupingOfRow is still filled from this
            // table for matching.
            if (groupingValues != null) {
                found = new TreeSet<>(VALUE_ORDER);
                found.addAll(groupingValues);
            }
            values.addAll(found);
        } else {
            // A single null entry runs the aggregation loop once, with no filter.
            values.add(null);
        }

        Context context = BeltTools.getContext(operator);
        int[] first = firstRows.stream().mapToInt(Integer::intValue).toArray();
        // Row i of the builder holds group i, so every aggregate column lines up with it.
        TableBuilder builder = Builders.newTableBuilder(table.columns(groupBy).rows(first, context));
        for (Object groupingValue : values) {
            for (String[] aggregation : aggregations) {
                String label = aggregation[1] + "(" + aggregation[0] + ")"
                        + (grouping == null ? "" : SEPARATOR + format(groupingValue));
                Column column = aggregate(table, aggregation[0], managers.get(aggregation[1]), aggregation[1],
                        numberOfGroups, groupOfRow, groupingOfRow, groupingValue, context);
                // A repeated label, such as the same pair listed twice, replaces the earlier
                // column.
                if (builder.contains(label)) {
                    builder.replace(label, column);
                } else {
                    builder.add(label, column);
                }
            }
            operator.checkForStop();
        }
        // Without grouping the returned set is empty; otherwise it holds the values that became
        // columns, ready to be passed back as groupingValues.
        return new Pair<>(builder.build(context), new LinkedHashSet<>(grouping == null ? new ArrayList<>() : values));
    }

    private Column aggregate(final Table table, final String columnName, final Supplier<AggregationManager> supplier,
                             final String functionName, final int numberOfGroups, final int[] groupOfRow,
                             final Object[] groupingOfRow, final Object groupingValue, final Context context) throws UserError {
        // Null here means a listed pair names a function this version does not provide.
        if (supplier == null) {
            throw new UserError(operator, "pivot.unknown_function", functionName);
        }
        AggregationManager manager = supplier.get();
        Column column = table.column(columnName);
        ColumnType<?> resultType = manager.checkColumnType(column.type());
        if (resultType == null) {
            throw new UserError(operator, "pivot.invalid_column_type", functionName, columnName, column.type());
        }
        manager.initialize(column, 0);
        // Functions are created lazily, so a group with no matching row stays null and is never
        // set in the collector.
        AggregationFunction[] functions = new AggregationFunction[numberOfGroups];
        MixedRowReader reader = Readers.mixedRowReader(Arrays.asList(column));
        for (int row = 0; row < table.height(); row++) {
            // The reader moves for every row, skipped or not, so it stays on the row of the loop
            // index.
            reader.move();
            // A null groupingValue means no grouping column, so every row counts.
            if (groupingValue != null && !groupingValue.equals(groupingOfRow[row])) {
                continue;
            }
            int group = groupOfRow[row];
            if (functions[group] == null) {
                functions[group] = manager.newFunction();
            }
            functions[group].accept(reader);
        }
        AggregationCollector collector = manager.getCollector(numberOfGroups);
        for (int group = 0; group < numberOfGroups; group++) {
            if (functions[group] != null) {
                collector.set(group, functions[group]);
            }
        }
        return collector.getResult(context);
    }

    private void requireColumn(final Table table, final String name, final String parameter) throws UserError {
        if (!table.contains(name)) {
            throw new AttributeNotFoundError(operator, parameter, name);
        }
    }

    /**
     * Empty pieces are dropped and null gives an empty list: "a||b" gives [a, b].
     */
    private static List<String> split(final String columns) {
        List<String> names = new ArrayList<>();
        if (columns != null) {
            for (String name : columns.split("\\|")) {
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The value of a row as Double (numeric), String or other object; null when missing. */
    static Object value(final Column column, final int row) {
        // NaN marks missing numeric cells, so it becomes null and is kept out of keys and grouping
        // values.
        if (column.type().category() == Column.Category.NUMERIC) {
            double value = column.getNumeric(row);
            return Double.isNaN(value) ? null : value;
        }
        return column.getObject(row);
    }

    /**
     * Only called with a grouping column. Doubles go through NumberTools.formatIntegerIfPossible,
     * and Instants give their ISO-8601 text.
     */
    private static String format(final Object value) {
        if (value instanceof Double) {
            return NumberTools.formatIntegerIfPossible((Double) value);
        }
        if (value instanceof Instant) {
            return value.toString();
        }
        return String.valueOf(value);
    }

    /** Orders grouping values: numbers by value, others by their text. */
    private static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        // Numbers compare numerically, so 9 sorts before 10, where their text would put "10"
        // first.
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    };
}
