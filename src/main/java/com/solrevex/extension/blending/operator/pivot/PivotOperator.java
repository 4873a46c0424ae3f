/*
 * Reads the pivot parameters, runs a Pivot that takes its grouping columns from the data, and
 * delivers the pivoted table, the unchanged input and a PivotPreprocessingModel. The model keeps
 * the same parameters, the compatibility level and the grouping values returned by Pivot, so
 * applying it to new data yields the same column set. Before execution, the meta data can only
 * promise the group-by columns, because the aggregate columns depend on values in the data.
 */
package com.solrevex.extension.blending.operator.pivot;

import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.math.aggregation.manager.AggregationManagers;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Pivots a table: one row per combination of the group-by columns, one column per value of the grouping column and
 * aggregation, and a {@link PivotPreprocessingModel} that pivots new data into the same columns.
 */
public class PivotOperator extends Operator {

    /**
     * Models trained up to this version use the legacy aggregation functions.
     */
    public static final OperatorVersion MODE_LEAST_IMPROVEMENT = new OperatorVersion(9, 10, 0);

    /**
     * Pipe-separated column names; Pivot drops empty pieces and repeats.
     */
    public static final String PARAMETER_GROUP_BY = "group_by_attributes";
    /**
     * An empty value means no grouping column.
     */
    public static final String PARAMETER_COLUMN_GROUPING = "column_grouping_attribute";
    /**
     * A list of pairs whose entry 0 is the column and entry 1 the function name.
     */
    public static final String PARAMETER_AGGREGATIONS = "aggregation_attributes";
    public static final String PARAMETER_AGGREGATION_ATTRIBUTE = "aggregation_attribute";
    public static final String PARAMETER_AGGREGATION_FUNCTION = "aggregation_function";
    public static final String PARAMETER_USE_DEFAULT_AGGREGATION = "use_default_aggregation";
    public static final String PARAMETER_DEFAULT_AGGREGATION_FUNCTION = "default_aggregation_function";

    /**
     * The original port gets the input unchanged, the output port gets the pivoted table and the
     * model port gets the preprocessing model.
     */
    private final InputPort tableInput = getInputPorts().createPort("example set input");
    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
    private final OutputPort originalOutput = getOutputPorts().createPort("original");
    private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");

    public PivotOperator(final OperatorDescription description) {
        super(description);
        tableInput.addPrecondition(new TablePrecondition(tableInput));
        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));
        // SUPERSET, since the pivoted table has columns the meta data cannot list yet.
        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.SUPERSET) {

            @Override
            public TableMetaData modifyTableMetaData(final TableMetaData metaData) {
                // only the group-by columns are known before the data is seen
                TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
                List<String> groupBy = getGroupByColumns();
                for (String label : metaData.labels()) {
                    if (!groupBy.contains(label)) {
                        builder.remove(label);
                    }
                }
                // The row count is the number of group-by combinations, which is unknown here, so
                // the height is set to -1.
                return builder.build().withHeight(-1);
            }
        });
        // Announces a model of this class on the model port before execution.
        getTransformer().addGenerationRule(modelOutput, PivotPreprocessingModel.class);
    }

    @Override
    public void doWork() throws OperatorException {
        IOTable ioTable = tableInput.getData(IOTable.class);
        Table table = ioTable.getTable();
        String groupBy = getParameterAsString(PARAMETER_GROUP_BY);
        String grouping = getParameterAsString(PARAMETER_COLUMN_GROUPING);
        List<String[]> aggregations = getParameterList(PARAMETER_AGGREGATIONS);
        boolean defaultAggregation = getParameterAsBoolean(PARAMETER_USE_DEFAULT_AGGREGATION);
        String defaultFunction = getParameterAsString(PARAMETER_DEFAULT_AGGREGATION_FUNCTION);
        // The compatibility level picks the aggregation functions, both now and when the model is
        // applied.
        OperatorVersion version = getCompatibilityLevel();

        // Null grouping values make Pivot take the columns from this table's values.
        Pivot pivot = new Pivot(version, this, null);
        com.solrevex.tools.container.Pair<Table, Set<Object>> result =
                pivot.pivot(table, groupBy, grouping, aggregations, defaultAggregation, defaultFunction);

        // A null group-by parameter is stored as the empty string, because the model requires a
        // non-null value; Pivot reads it as no group-by columns, so all rows form a single group.
        PivotPreprocessingModel model = new PivotPreprocessingModel(table, groupBy == null ? "" : groupBy, grouping,
                aggregations, defaultAggregation, defaultFunction, result.getSecond(), version);
        IOTable pivoted = new IOTable(result.getFirst());
        // The input's annotations are copied to the pivoted table.
        pivoted.getAnnotations().addAll(ioTable.getAnnotations());
        originalOutput.deliver(ioTable);
        tableOutput.deliver(pivoted);
        modelOutput.deliver(model);
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Crossing this version changes which aggregation functions are used.
        return new OperatorVersion[]{MODE_LEAST_IMPROVEMENT};
    }

    /**
     * Unlike Pivot's split, this keeps empty pieces and repeats, which does no harm because the
     * list only serves contains checks against labels. An undefined parameter gives an empty list,
     * so the meta data keeps no columns.
     */
    private List<String> getGroupByColumns() {
        try {
            String value = getParameterAsString(PARAMETER_GROUP_BY);
            return value == null ? List.of() : Arrays.asList(value.split("\\|"));
        } catch (UndefinedParameterError e) {
            return List.of();
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The names offered come from every registered manager, while Pivot looks them up per
        // version, so a name the compatibility level lacks fails at run time with
        // pivot.unknown_function.
        String[] functions = AggregationManagers.INSTANCE.getAggregationManagers().keySet().toArray(new String[0]);
        types.add(new ParameterTypeAttributes(PARAMETER_GROUP_BY,
                "The columns whose value combinations become the rows.", tableInput, true));
        types.add(new ParameterTypeAttribute(PARAMETER_COLUMN_GROUPING,
                "The column whose values become columns.", tableInput, true));
        ParameterType list = new ParameterTypeList(PARAMETER_AGGREGATIONS, "The columns to aggregate and their functions.",
                new ParameterTypeAttribute(PARAMETER_AGGREGATION_ATTRIBUTE, "The column to aggregate.", tableInput, false),
                new ParameterTypeStringCategory(PARAMETER_AGGREGATION_FUNCTION, "The aggregation function.", functions,
                        functions[0], false), false);
        list.setPrimary(true);
        types.add(list);
        types.add(new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_AGGREGATION,
                "If set, every other column the default function can aggregate is aggregated with it.", false));
        ParameterType defaultFunction = new ParameterTypeStringCategory(PARAMETER_DEFAULT_AGGREGATION_FUNCTION,
                "The function for the other columns.", functions, functions[0], false);
        // The default function depends on use_default_aggregation being true.
        defaultFunction.registerDependencyCondition(
                new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_AGGREGATION, true, true));
        types.add(defaultFunction);
        return types;
    }
}
