/*
 * Turns the pivot view's choices into one SimpleOperatorChain that runs as a single data-path
 * step. Each helper appends one operator to the chain's first subprocess and returns the new end
 * port. Callers thread a port from the inner source through filter, aggregate and filter again,
 * and finally wire it to the inner sink. The static helpers for naming, describing, usage,
 * aggregation and filtering are also used by PivotOperatorProvider, which adds a pivoting step
 * after the same stages.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.ExampleFilter;
import com.solrevex.operator.preprocessing.transformation.AggregationOperator;
import com.solrevex.tools.OperatorService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Builds the steps of the pivot view without an index column: the rows the grouping filters keep, grouped and
 * aggregated, then the groups the aggregate filters keep.
 */
final class AggregationOperatorProvider {

	private AggregationOperatorProvider() {}

	/** The combinations of the grouping columns' values that the grouping filters keep. */
	static SimpleDataPathOperator createSimpleAggregateOperator(List<SelectedColumn> groupingColumns,
			Map<SelectedColumn, PivotFilter> groupingFilters) throws DataPathOperationException {
		// Passes an empty aggregate list and no aggregate filters, so the aggregation only groups
		// and the last filter stage leaves the port unchanged.
		return createAggregateOperator(groupingColumns, new LinkedList<>(), groupingFilters, Map.of());
	}

	static SimpleDataPathOperator createAggregateOperator(List<SelectedColumn> groupingColumns,
			List<AggregationAttribute> aggregateColumns, Map<SelectedColumn, PivotFilter> groupingFilters,
			Map<AggregationAttribute, PivotFilter> aggregateFilters) throws DataPathOperationException {
		try {
			OperatorChain chain = OperatorService.createOperator(SimpleOperatorChain.class);
			OutputPort port = chain.getSubprocess(0).getInnerSources().getPortByIndex(0);
			// Grouping filters run before the aggregation, so they drop input rows rather than
			// whole groups.
			port = filter(chain, port, groupingFilters, null);
			port = aggregate(chain, port, groupingNames(groupingColumns), aggregateColumns);
			// Aggregate filters run on the aggregated result, so they keep or drop whole groups.
			port = filter(chain, port, aggregateFilters, null);
			// Wiring the last port to the inner sink closes the chain; with no filters this is the
			// aggregation's own output.
			port.connectTo(chain.getSubprocess(0).getInnerSinks().getPortByIndex(0));
			// The label joins the grouping names with commas; for example, columns region and year
			// with sum over sales give "Aggregate sum(sales) by region, year".
			return new SimpleDataPathOperator("Aggregate", chain, "Aggregate " + describe(aggregateColumns) + " by "
					+ groupingNames(groupingColumns).replace("|", ", "), "in 1", "out 1", false, new LinkedList<>(),
					usage(groupingColumns, aggregateColumns));
		} catch (OperatorCreationException e) {
			// Operator creation failures are rethrown as the data-path exception, keeping the
			// cause.
			throw new DataPathOperationException(e.getMessage(), e);
		}
	}

	/**
	 * Joins the grouping column names with "|" in list order; an empty list gives an empty string,
	 * which PivotOperatorProvider tests for.
	 */
	static String groupingNames(List<SelectedColumn> groupingColumns) {
		StringJoiner names = new StringJoiner("|");
		groupingColumns.forEach(column -> names.add(column.getAttributeName()));
		return names.toString();
	}

	/**
	 * Renders each aggregate as function(column), comma separated, for example "sum(sales),
	 * count(id)"; it is empty when there are none.
	 */
	static String describe(List<AggregationAttribute> aggregateColumns) {
		StringJoiner text = new StringJoiner(", ");
		aggregateColumns.forEach(column -> text.add(column.getFunction() + "(" + column.getName() + ")"));
		return text.toString();
	}

	/**
	 * One entry records how many grouping columns there are, then one entry per aggregate holds
	 * its function, so two sums add two "function" entries.
	 */
	static List<UsageStatisticsEntry> usage(List<SelectedColumn> groupingColumns, List<AggregationAttribute> aggregateColumns) {
		List<UsageStatisticsEntry> usage = new LinkedList<>();
		usage.add(new UsageStatisticsEntry("grouping_columns", Integer.toString(groupingColumns.size())));
		aggregateColumns.forEach(column -> usage.add(new UsageStatisticsEntry("function", column.getFunction())));
		return usage;
	}

	/** Adds an aggregation to the chain after the port; returns the port of its result. */
	static OutputPort aggregate(OperatorChain chain, OutputPort port, String groupBy,
			List<AggregationAttribute> aggregateColumns) throws OperatorCreationException {
		Operator aggregation = OperatorService.createOperator(AggregationOperator.class);
		// groupBy is the "|"-joined name list built by groupingNames.
		aggregation.setParameter(AggregationOperator.PARAMETER_GROUP_BY_ATTRIBUTES, groupBy);
		List<String[]> functions = new LinkedList<>();
		// Each aggregate becomes one list row of column name and function, kept in list order.
		aggregateColumns.forEach(column -> functions.add(new String[] { column.getName(), column.getFunction() }));
		aggregation.setListParameter(AggregationOperator.PARAMETER_AGGREGATION_ATTRIBUTES, functions);
		return connect(chain, port, aggregation);
	}

	/**
	 * Adds a filter keeping the rows that meet all the filters (grouping filters by the column's name, aggregate
	 * filters by the aggregate's column, and the named column where given); the port stays where there are none.
	 */
	static OutputPort filter(OperatorChain chain, OutputPort port, Map<?, PivotFilter> filters, String columnName)
			throws OperatorCreationException {
		if (filters.isEmpty()) {
			return port;
		}
		List<String[]> conditions = new LinkedList<>();
		for (Map.Entry<?, PivotFilter> entry : filters.entrySet()) {
			// Keys of neither known type fall back to the given column name, which may be null.
			String column = columnName;
			if (entry.getKey() instanceof SelectedColumn) {
				column = ((SelectedColumn) entry.getKey()).getAttributeName();
			} else if (entry.getKey() instanceof AggregationAttribute) {
				AggregationAttribute aggregate = (AggregationAttribute) entry.getKey();
				// Aggregate keys use the name from getRMCoreFunctionName, not getFunction, wrapped
				// around the column name; for example, a name f on sales gives "f(sales)".
				column = aggregate.getRMCoreFunctionName() + "(" + aggregate.getName() + ")";
			}
			// Every condition row carries the same key text and only the condition string differs;
			// toCondition yields column.symbol.value.
			conditions.add(new String[] { "filters_entry_key", entry.getValue().toCondition(column) });
		}
		Operator filter = OperatorService.createOperator(ExampleFilter.class);
		filter.setListParameter(ExampleFilter.PARAMETER_FILTERS_LIST, conditions);
		return connect(chain, port, filter);
	}

	/**
	 * Adds the operator to the chain's first subprocess, feeds the port into its first input and
	 * returns its first output, which becomes the next stage's input.
	 */
	private static OutputPort connect(OperatorChain chain, OutputPort port, Operator operator) {
		chain.getSubprocess(0).addOperator(operator);
		port.connectTo(operator.getInputPorts().getPortByIndex(0));
		return operator.getOutputPorts().getPortByIndex(0);
	}
}
