/*
 * Builds a one-chain step that filters, aggregates and then pivots the data, so that each index
 * value gets its own set of aggregate columns. It reuses AggregationOperatorProvider's filter,
 * aggregate, naming and usage helpers, threading one port through each stage in order. A pivoting
 * operator is added as the last stage before the chain's inner sink.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.transformation.Example2AttributePivoting;
import com.solrevex.tools.OperatorService;

import java.util.List;
import java.util.Map;

/**
 * Builds the step of the pivot view with an index column: the rows the grouping and index filters keep, aggregated
 * per combination of the grouping and index columns, the aggregates the aggregate filters keep, then one column per
 * aggregate and index value.
 */
final class PivotOperatorProvider {

	private PivotOperatorProvider() {}

	static SimpleDataPathOperator createPivotOperator(ExampleSet exampleSet, List<SelectedColumn> groupingColumns,
			SelectedColumn indexColumn, List<AggregationAttribute> aggregateColumns, PivotViewer.IndexOrder indexOrder,
			Map<SelectedColumn, PivotFilter> groupingFilters, PivotFilter indexFilter,
			Map<AggregationAttribute, PivotFilter> aggregateFilters) throws DataPathOperationException {
		try {
			OperatorChain chain = OperatorService.createOperator(SimpleOperatorChain.class);
			OutputPort port = chain.getSubprocess(0).getInnerSources().getPortByIndex(0);
			port = AggregationOperatorProvider.filter(chain, port, groupingFilters, null);
			if (indexFilter != null) {
				// The index filter is wrapped in a one-entry map keyed by the index column, so the
				// filter helper uses that column's name in the condition; without an index filter
				// no stage is added.
				port = AggregationOperatorProvider.filter(chain, port, Map.of(indexColumn, indexFilter), null);
			}
			String groups = AggregationOperatorProvider.groupingNames(groupingColumns);
			// Aggregation also groups by the index column so each index value keeps its own
			// aggregates for the pivot; for example, groups "region" and index year give
			// "region|year", and with no groups the result is just "year".
			String groupsAndIndex = groups.isEmpty() ? indexColumn.getAttributeName() : groups + "|" + indexColumn.getAttributeName();
			port = AggregationOperatorProvider.aggregate(chain, port, groupsAndIndex, aggregateColumns);
			port = AggregationOperatorProvider.filter(chain, port, aggregateFilters, null);
			Operator pivot = OperatorService.createOperator(Example2AttributePivoting.class);
			// The pivot groups only by the grouping columns, so the index values are spread into
			// columns.
			pivot.setParameter("group_attributes", groups);
			pivot.setParameter("index_attribute", indexColumn.getAttributeName());
			// The enum constant's name is passed lower-cased as the order value.
			pivot.setParameter("index_order", indexOrder.name().toLowerCase());
			chain.getSubprocess(0).addOperator(pivot);
			port.connectTo(pivot.getInputPorts().getPortByIndex(0));
			pivot.getOutputPorts().getPortByIndex(0).connectTo(chain.getSubprocess(0).getInnerSinks().getPortByIndex(0));
			// The label names the index column and adds the grouping columns with commas only if
			// there are any, for example "Pivot sum(sales) by year for region".
			return new SimpleDataPathOperator("Pivot", chain, "Pivot " + AggregationOperatorProvider.describe(aggregateColumns)
					+ " by " + indexColumn.getAttributeName() + (groups.isEmpty() ? "" : " for " + groups.replace("|", ", ")),
					"in 1", "out 1", false, new java.util.LinkedList<>(),
					AggregationOperatorProvider.usage(groupingColumns, aggregateColumns));
		} catch (OperatorCreationException e) {
			throw new DataPathOperationException(e.getMessage(), e);
		}
	}
}
