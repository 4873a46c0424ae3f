/*
 * Sorts the rows of a table by the (column, order) pairs in the "sort_by" list parameter. It
 * delivers the sorted table and also the untouched input. A static block builds the accepted order
 * names once from the Order enum, and doWork maps each pair's order string back through that map.
 * Columns are checked for existence and sortability before sorting. At design time, getColumnNames
 * feeds the same column names to a column-set precondition.
 */
package com.solrevex.extension.blending.operator.examples.sort;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Order;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.ColumnSetPrecondition;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Operator that performs multi-column sorting on the selected columns.
 *
 */
public class MultiSorting extends Operator {

    /**
     * Name of the used parameters
     */
    public static final String PARAMETER_NAME = "attribute_name";
    /**
     * These keys name the two entries of each "sort_by" pair; PARAMETER_NAME is also the parameter
     * reported when a column is missing.
     */
    public static final String PARAMETER_SORTING_ORDER = "sorting_order";
    public static final String PARAMETER_SORT_BY = "sort_by";

    /**
     * Lower-case order names in Order enum declaration order, because values() and the
     * LinkedHashMap both keep that order. The first entry is the default in the order category
     * parameter.
     */
    public static final List<String> SORTING_ORDERS;

    /**
     * Lower-casing uses Locale.ENGLISH so the keys do not depend on the default locale. For
     * example, a constant whose toString is ASCENDING becomes the key "ascending".
     */
    private static final Map<String, Order> SORTING_ORDER_MAP = new LinkedHashMap<>();

    static {
        for (Order value : Order.values()) {
            SORTING_ORDER_MAP.put(value.toString().toLowerCase(Locale.ENGLISH), value);
        }
        SORTING_ORDERS = Collections.unmodifiableList(new ArrayList<>(SORTING_ORDER_MAP.keySet()));
    }

    private final InputPort tableInput = getInputPorts().createPort("example set input");
    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
    private final OutputPort originalOutput = getOutputPorts().createPort("original");


    public MultiSorting(OperatorDescription description) {
        super(description);
        tableInput.addPrecondition(new TablePrecondition(tableInput));
        // The method reference re-reads the parameter on every check, so the precondition follows
        // parameter edits.
        tableInput.addPrecondition(new ColumnSetPrecondition(tableInput, this::getColumnNames));
        // Both outputs keep the input's column set, because sorting only reorders rows.
        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL));
        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));
    }

    @Override
    public final void doWork() throws OperatorException {
        final IOTable ioTable = tableInput.getData(IOTable.class);
        final Table table = ioTable.getTable();
        List<String> columns = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        // Each entry is a pair: [0] is the column name and [1] is the order name.
        List<String[]> list = getParameterList(PARAMETER_SORT_BY);
        for (String[] pairs : list) {
            columns.add(pairs[0]);
            // Any order string that is not a key of the map falls back to ascending instead of
            // raising an error.
            orders.add(SORTING_ORDER_MAP.getOrDefault(pairs[1], Order.ASCENDING));
        }
        // Validation runs first, so a missing or non-sortable column is reported as a user error
        // naming that column.
        ensureSortable(table, columns);
        Context context = BeltTools.getContext(this);

        // columns and orders are parallel lists; index i of each comes from the same parameter
        // pair.
        Table sorted = table.sort(columns, orders, context);

        // construct result
        IOTable result = new IOTable(sorted);
        result.getAnnotations().addAll(ioTable.getAnnotations());
        tableOutput.deliver(result);
        // The original port receives the raw input object rather than the IOTable read above.
        originalOutput.deliver(tableInput.getRawData());
    }

    /**
     * Ensures that the selected columns can be sorted or throws a user error
     *
     * @param table
     * 		the selected table
     * @param columns
     * 		the list of column names to be sorted
     * @throws AttributeNotFoundError
     * 		if one of the column does not exist
     * @throws UserError
     * 		if one of the columns is not sortable
     */
    private void ensureSortable(Table table, List<String> columns) throws UserError {
        // Columns are checked in parameter order, and the first failing one aborts the operator.
        for (String column : columns) {
            if (!table.contains(column)) {
                throw new AttributeNotFoundError(this, PARAMETER_NAME, column);
            }
            // The existence check comes first, so column(...) is only called for names the table
            // contains.
            if (!table.column(column).type().hasCapability(Column.Capability.SORTABLE)) {
                throw new UserError(this, "sorting.column.not_sortable", column, table.column(column).type());
            }
        }
    }

    /**
     * Provides the column names from the parameters so that preconditions can be checked
     *
     * @return the column names
     */
    private String[] getColumnNames() {
        List<String[]> list;
        try {
            // At design time the list may be undefined; an empty array then means the precondition
            // requires no columns.
            list = getParameterList(PARAMETER_SORT_BY);
        } catch (UndefinedParameterError undefinedParameterError) {
            return new String[0];
        }
        // Only the column name of each pair is copied, keeping parameter order.
        String[] names = new String[list.size()];
        int index = 0;
        for (String[] pairs : list) {
            names[index++] = pairs[0];
        }
        return names;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Each row pairs an attribute chooser bound to the input port with an order choice from
        // SORTING_ORDERS, whose first name is the default.
        ParameterType list =
                new ParameterTypeList(PARAMETER_SORT_BY, "This parameter defines how to sort by specifying the attributes to sort by and the associated sorting orders.",
                                      new ParameterTypeAttribute(PARAMETER_NAME, "The name of the attribute to sort by.", tableInput, false, false),
                                      new ParameterTypeStringCategory(PARAMETER_SORTING_ORDER, "The sorting order.", SORTING_ORDERS.toArray(new String[0]), SORTING_ORDERS.get(0), false),
                                      false);
        list.setPrimary(true);
        list.setOptional(false);
        types.add(list);
        return types;
    }
}
