package com.solrevex.extension.blending.operator.pivot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Tables;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.math.aggregation.AggregationManager;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.preprocessing.IOTablePreprocessingModel;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.belt.BeltErrorTools;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Preprocessing model for the pivot operation; used in apply.
 */
public class PivotPreprocessingModel extends IOTablePreprocessingModel {

    //preserve old parameters
    private final String groupByColumns;
    private final String columnGroupingColumnName;
    private final List<String[]> aggregationFunctionPairs;
    private final boolean defaultAggregation;
    private final String defaultAggregationFunction;
    /**
     * Kept as the long-version string and parsed back in apply.
     */
    private final String trainingVersion;
    @JsonSerialize(using = PivotModelSerialization.ObjectSetJsonSerializer.class)
    @JsonDeserialize(using = PivotModelSerialization.ObjectSetJsonDeserializer.class)
    private final Set<Object> groupingValues;

    /**
     * Deserialization constructor.
     */
    private PivotPreprocessingModel() {
        // Only used by Jackson, which fills the final fields after construction.
        defaultAggregation = false;
        defaultAggregationFunction = null;
        groupingValues = null;
        groupByColumns = null;
        columnGroupingColumnName = null;
        aggregationFunctionPairs = null;
        trainingVersion = null;
    }

    /**
     * Standard constructor.
     *
     * @param header
     *         the model header
     * @param groupByColumns
     *         the attributes to group by
     * @param groupingColumnName
     *         the attribute to use for grouping for sub-columns
     * @param aggregationFunctionPairs
     *         the aggregation pairs
     * @param defaultAggregation
     *         default aggregation applied?
     * @param defaultAggregationFunction
     *         the default aggregation function used
     * @param groupingValues
     *         the unique values of the grouping column
     * @param trainingVersion
     *         the old operator version at training
     */
    protected PivotPreprocessingModel(final Table header, final String groupByColumns,
                                      final String groupingColumnName, final List<String[]> aggregationFunctionPairs,
                                      final boolean defaultAggregation, final String defaultAggregationFunction,
                                      final Set<Object> groupingValues, final OperatorVersion trainingVersion
    ) {

        // The header is reduced before it reaches super, so the stored training header, and with
        // it the compatibility check in apply, covers only the relevant columns.
        super(reduceHeader(header, groupByColumns, groupingColumnName, aggregationFunctionPairs, defaultAggregation,
                           defaultAggregationFunction, trainingVersion));

        this.defaultAggregation = defaultAggregation;
        this.defaultAggregationFunction = defaultAggregationFunction;
        this.groupingValues = groupingValues;
        // This null check runs after reduceHeader, because the super call has to come first.
        this.groupByColumns = ValidationUtilV2.requireNonNull(groupByColumns);
        this.columnGroupingColumnName = groupingColumnName;
        this.aggregationFunctionPairs = aggregationFunctionPairs;
        // trainingVersion has to be non-null here.
        this.trainingVersion = trainingVersion.getLongVersion();
    }

    /**
     * Applies pivot operation on given table.
     *
     * @param ioTable
     *         table to apply on
     * @param operator
     *         operator used for users errors and logging
     * @return the pivoted table
     * @throws OperatorException
     *         user errors
     */
    @Override
    public IOTable apply(final IOTable ioTable, final Operator operator) throws OperatorException {
        Table table = ioTable.getTable();
        // Runs before adapting so that missing or mistyped columns raise a user error; the input
        // may have extra columns, and integer columns are accepted where real ones are expected.
        checkCompatibility(table, operator);
        // adapt input table to required format
        table = Tables.adapt(table, getTrainingHeader().getTable(), Tables.ColumnHandling.REORDER, needsRemapping() ?
                Tables.DictionaryHandling.CHANGE : Tables.DictionaryHandling.UNCHANGED);

        OperatorVersion version;
        try {
            // An unparseable stored version falls back to the current version, which selects the
            // non-legacy aggregation functions.
            version = new OperatorVersion(trainingVersion);
        } catch (VersionNumber.VersionNumberException e) {
            // fall back to the current version
            version = OperatorVersion.asNewOperatorVersion(SolreVex.getVersion());
        }

        Pivot pivoter = new Pivot(version, operator, this.groupingValues);
        table = pivoter.pivot(table, groupByColumns, columnGroupingColumnName, aggregationFunctionPairs,
                defaultAggregation, defaultAggregationFunction).getFirst();
        IOTable result = new IOTable(table);
        result.getAnnotations().addAll(ioTable.getAnnotations());
        return result;
    }

    /**
     * Not reached through apply, which is overridden.
     */
    @Override
    public void applyOnData(final Table adjusted, final TableBuilder builder, final Operator operator) throws OperatorException {
        // do nothing; apply(...) is overridden instead
    }

    /**
     * Decides the dictionary handling when adapting; subclasses can return false to keep
     * dictionaries unchanged.
     */
    protected boolean needsRemapping() {
        return true;
    }

    private void checkCompatibility(final Table table, final Operator operator) throws OperatorException {
        // compatibility check
        BeltErrorTools.requireCompatibleColumns(operator, table, getTrainingHeader().getTable(),
                Tables.ColumnSetRequirement.SUPERSET,
                Tables.TypeRequirement.REQUIRE_MATCHING_TYPES, Tables.TypeRequirement.ALLOW_INT_FOR_REAL);
    }

    private static IOTable reduceHeader(final Table header, final String groupByColumns, final String groupingColumn,
                                        final List<String[]> aggregationFunctionPairs, final boolean defaultAggregation,
                                        final String defaultAggregationFunction, final OperatorVersion trainingVersion) {

        // only save relevant information - layout columns :)
        Set<String> namesFromParameters = new LinkedHashSet<>();
        if (groupByColumns != null && !groupByColumns.isEmpty()) {
            // The group-by value is pipe-separated; "a|b||a" yields {a, b}, because empty pieces
            // are skipped and the LinkedHashSet drops repeats while keeping first order.
            final String[] groupByColumnNames = groupByColumns.split("\\|");
            for (String name : groupByColumnNames) {
                if (!name.isEmpty()) {
                    namesFromParameters.add(name);
                }
            }
        }
        if (groupingColumn != null) {
            namesFromParameters.add(groupingColumn);
        }
        for (String[] aggregationFunctionPair : aggregationFunctionPairs) {
            // Entry 0 of each pair is the column being aggregated.
            namesFromParameters.add(aggregationFunctionPair[0]);
        }

        if (!defaultAggregation) {
            // Without default aggregation, only the named columns are kept, in parameter order.
            return new IOTable(header.columns(new ArrayList<>(namesFromParameters)));
        }

        // With default aggregation, the full header is kept in header order and then filtered.
        List<String> remainingColumns = new ArrayList<>(header.labels());
        // remove all that don't allow the default aggregation
        Supplier<AggregationManager> managerSupplier = AggregationSelector.getAggregationManagers(trainingVersion).get(defaultAggregationFunction);

        // An unknown default function name skips filtering, so every header column is kept.
        if (managerSupplier != null) { // safety to avoid NPE here
            AggregationManager defaultManager = managerSupplier.get();
            // Drops a column only if it is neither named nor accepted by the default function:
            // header [id, name, price] with {id} named, and null returned for name's type, reduces
            // to [id, price].
            remainingColumns.removeIf(next -> !namesFromParameters.contains(next) && defaultManager.checkColumnType(header.column(next).type()) == null);
        }

        return new IOTable(header.columns(remainingColumns));
    }
}
