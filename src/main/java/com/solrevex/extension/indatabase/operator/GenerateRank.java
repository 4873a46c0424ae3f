/*
 * Builds a database select step that keeps every input column and appends one `RANK` or
 * `DENSE_RANK` analytic column. The rank is computed over optional partition attributes and a
 * required list of sort attributes with directions. `buildDbStep` first indexes the input columns
 * by name. It then validates the partition keys and sort attributes against that index, throwing
 * `OperatorOrSetupError` with a quick fix for the first unknown name or for an empty sort list.
 * The operator's compatibility level decides whether the rank column is typed `DECIMAL` or uses
 * the provider's rank return type. That version is also registered as an incompatible change.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.db.object.AnalyticFunctionExpr;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UndefinedParameterSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implements the rank operators.
 *
 */
public class GenerateRank extends AbstractNestedOperator {

    public static final String PARAMETER_ATTRIBUTE_NAME   = "attribute_name";
    public static final String PARAMETER_PARTITION_BY     = "partition_by";
    public static final String PARAMETER_ORDER_BY         = "order_by";
    public static final String PARAMETER_SORT_ATTRIBUTE   = "sort_attribute";
    public static final String PARAMETER_SORT_DIRECTION   = "sort_direction";
    public static final String PARAMETER_DENSE_RANK       = "dense_rank";

    /**
     * The index constants give each direction's position in `SORT_DIRECTIONS_VALUES`; index 0
     * serves as the default for the sort direction category.
     */
    public static final String DIRECTION_ASCENDING       = "ascending";
    public static final int    DIRECTION_ASCENDING_INDEX = 0;
    public static final String DIRECTION_DESCENDING      = "descending";
    public static final int    DIRECTION_DESCENDING_INDEX=1;

    /**
     * `partition_by` holds several attribute names joined by a pipe. The pipe is escaped because
     * `String.split` takes a regular expression.
     */
    public static final String   ATTRIBUTE_SEPARATOR_REGEX = "\\|";

    public static final String[] SORT_DIRECTIONS_VALUES = { DIRECTION_ASCENDING, DIRECTION_DESCENDING };

    /**
     * Processes whose compatibility level is at or below this version keep the `DECIMAL` rank
     * type; see `buildDbStep` and `getIncompatibleVersionChanges`.
     */
    private static OperatorVersion VERSION_RANK_DATA_TYPE_REAL = new OperatorVersion(10,2,0);

    public GenerateRank(OperatorDescription description) {
        super(description, true);
    }

    /**
     * Returns the list of parameters.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();

        // The entered name becomes the destination column of the rank expression.
        ParameterType attributeName = new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME,
                                                              "Name of the attribute.", false, false);
        attributeName.setPrimary(true);
        parameterTypes.add(attributeName);

        parameterTypes.add(new ParameterTypeAttributes(PARAMETER_PARTITION_BY,
                                                       "Ordered list of the partitioning attributes.", getInputPort(), true, false));

        // Each row is `[attribute, direction]`. `buildDbStep` reads `c[0]` as the attribute and
        // compares `e[1]` with "ascending".
        ParameterType orderBy = new ParameterTypeList(PARAMETER_ORDER_BY,
                                                      "The attributes and sorting directions which should"
                                                      + " be used to determine the order of the data before"
                                                      + " the ranking is applied.",
                                                      new ParameterTypeAttribute(PARAMETER_SORT_ATTRIBUTE,
                                                                                 "The name of the attribute.", getInputPort(), false),
                                                      new ParameterTypeCategory(PARAMETER_SORT_DIRECTION,
                                                                                "The direction of sorting.", SORT_DIRECTIONS_VALUES,
                                                                                DIRECTION_ASCENDING_INDEX, false),
                                                      false);
        parameterTypes.add(orderBy);
        // Defaults to false, which selects plain `RANK`.
        ParameterType denseRank = new ParameterTypeBoolean(PARAMETER_DENSE_RANK,
                "Dense Rank returns the rank of rows, within the partition of a result set, without any gaps in the ranking.",
                false,
                true);
        parameterTypes.add(denseRank);
        return parameterTypes;
    }


    @Override
    public DbStep buildDbStep(DbStep... inputs)
            throws UndefinedParameterError, NestNotFoundException, ConnectionEntryNotFound, OperatorOrSetupError {

        DatabaseProvider provider = getProvider();
        // For sorted values 10, 10, 20, `RANK` yields 1, 1, 3 while `DENSE_RANK` yields 1, 1, 2.
        String function = getParameterAsBoolean(PARAMETER_DENSE_RANK) ? "DENSE_RANK" : "RANK";
        String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);

        Map<String, Column> inputCols = new LinkedHashMap<>();
        // Keyed by destination name in input order, so the final select lists input columns as
        // they arrive. A repeated name keeps its first position with the later column.
        inputs[0].getColumnRefs(provider).forEach(c -> inputCols.put(c.getDestCol(),c));

        // check partition_by columns
        List<String> partitionKeys = new ArrayList<>();
        // Splitting an empty value gives one empty string, so no partitions are used. The filter
        // has a side effect: it records every non-empty name, including unknown ones, for the
        // check below. It passes only known names, so `inputCols::get` never returns null here.
        List<Column> partitionBy = Stream
                .of(getParameterAsString(PARAMETER_PARTITION_BY).split(ATTRIBUTE_SEPARATOR_REGEX))
                // we can ignore empty partition columns
                .filter(a -> {
                    if(!a.isEmpty()){
                        partitionKeys.add(a);
                    }
                    return !a.isEmpty() && inputCols.containsKey(a);
                })
                .map(inputCols::get)
                .collect(Collectors.toList());

        // check that all partition_by keys were converted into columns
        for (String key : partitionKeys){
            // Reports the first partition name that was recorded but absent from the input
            // columns.
            if(!inputCols.containsKey(key)){
                throw new OperatorOrSetupError()
                        .withUserError(new AttributeNotFoundError(this,PARAMETER_PARTITION_BY,key))
                        .withMetaDataError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING,
                                getInputPort(), Collections.singletonList(new ParameterSettingQuickFix(this,PARAMETER_PARTITION_BY)),
                                "missing_attribute", key));
            }
        }

        List<Sort.SortColumn> orderBy = new ArrayList<>();
        // build sort expressions
        List<String[]> orderColumns = getParameterList(PARAMETER_ORDER_BY);
        // An empty sort list is rejected because the rank function needs an ordering.
        if(orderColumns.isEmpty()){
            throw new OperatorOrSetupError()
                    .withUserError(new UserError(this, 205, PARAMETER_ORDER_BY, ""))
                    .withProcessSetupError(new UndefinedParameterSetupError(this, PARAMETER_ORDER_BY));
        }
        // check sort columns
        for(String[] c: orderColumns){
            // Every sort attribute is checked before any sort column is built, so the later
            // `inputCols.get` always finds a column.
            if(!inputCols.containsKey(c[0])){
                throw new OperatorOrSetupError()
                        .withUserError(new AttributeNotFoundError(this,PARAMETER_SORT_ATTRIBUTE,c[0]))
                        .withMetaDataError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING,
                                getInputPort(), Collections.singletonList(new ParameterSettingQuickFix(this,PARAMETER_ORDER_BY)),
                                "missing_attribute", c[0]));
            }
        }
        // build sort columns
        orderColumns.forEach(e -> orderBy.add(new Sort.SortColumn(inputCols.get(e[0]),
                e[1].equals(DIRECTION_ASCENDING) ? Sort.SortType.ASCENDING : Sort.SortType.DESCENDING)));

        // build final columns
        List<Column> finalColumns = new ArrayList<>();
        // All input columns are kept in their original order, and the rank column is appended
        // after them.
        inputCols.forEach((k,v)->finalColumns.add(v));
        // At or below version 10.2.0 the rank column is `DECIMAL`; newer levels ask the provider
        // for its rank return type.
        int rankColumnType = getCompatibilityLevel().isAtMost(VERSION_RANK_DATA_TYPE_REAL)
                ? Types.DECIMAL
                : provider.getRankFunctionReturnType();
        finalColumns.add(
                AnalyticFunctionExpr.builder()
                    .destCol(attributeName)
                    .type(rankColumnType) // return a numeric value as does standard rank/dense_rank
                    .function(function)
                    .partitionBy(partitionBy)
                    .sortBy(orderBy)
                    .build()
        );
        return Select.builder().from(inputs[0]).columns(finalColumns).build();
    }


    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Appends to the parent's versions so the inherited incompatible changes are still
        // reported alongside this one.
        List<OperatorVersion> res = new ArrayList<>();
        res.addAll(Arrays.asList(super.getIncompatibleVersionChanges()));
        res.add(VERSION_RANK_DATA_TYPE_REAL);
        return res.toArray(new OperatorVersion[0]);
    }
}
