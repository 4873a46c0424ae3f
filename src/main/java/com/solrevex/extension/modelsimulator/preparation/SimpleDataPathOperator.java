/*
 * Wraps one host operator as a step of a data path. applyOperator builds a new process, wires the
 * root's process input at index 1 through a clone of the operator (made by addToProcess) to the
 * root's process result at index 1, runs it on the data and, if asked, restores the column order.
 * addToProcess also works on any execution unit and source port and hands back the clone's output
 * port, so further steps can be connected to it.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * A step of a {@link DataPath} made of one host operator (which may be a chain): its input and output port are
 * named, or the first ones. Where the step keeps the order of the columns, the columns it leaves stay where they
 * were and the new ones go to the given position (the end where it is negative).
 */
public class SimpleDataPathOperator extends DataPathOperator {

	/**
	 * A template: every use adds a fresh clone of it to a process instead of the operator itself.
	 */
	private final Operator operator;
	private final String inputPortName;
	private final String outputPortName;
	private final boolean keepColumnOrder;
	/**
	 * Ignored unless keepColumnOrder is set; values above the number of kept columns are clamped
	 * to that number.
	 */
	private final int positionForNewColumns;

	public SimpleDataPathOperator(String name, Operator operator, String annotation,
			List<String> attributesForStatisticsUpdate, List<UsageStatisticsEntry> usageStatistics) {
		// First ports and no reordering, so the -1 position has no effect here.
		this(name, operator, annotation, null, null, false, -1, attributesForStatisticsUpdate, usageStatistics);
	}

	public SimpleDataPathOperator(String name, Operator operator, String annotation, String inputPortName,
			String outputPortName, boolean keepColumnOrder, List<String> attributesForStatisticsUpdate,
			List<UsageStatisticsEntry> usageStatistics) {
		this(name, operator, annotation, inputPortName, outputPortName, keepColumnOrder, -1,
				attributesForStatisticsUpdate, usageStatistics);
	}

	public SimpleDataPathOperator(String name, Operator operator, String annotation, boolean keepColumnOrder,
			int positionForNewColumns, List<String> attributesForStatisticsUpdate,
			List<UsageStatisticsEntry> usageStatistics) {
		this(name, operator, annotation, null, null, keepColumnOrder, positionForNewColumns,
				attributesForStatisticsUpdate, usageStatistics);
	}

	private SimpleDataPathOperator(String name, Operator operator, String annotation, String inputPortName,
			String outputPortName, boolean keepColumnOrder, int positionForNewColumns,
			List<String> attributesForStatisticsUpdate, List<UsageStatisticsEntry> usageStatistics) {
		super(name, annotation, attributesForStatisticsUpdate, usageStatistics);
		this.operator = operator;
		this.inputPortName = inputPortName;
		this.outputPortName = outputPortName;
		this.keepColumnOrder = keepColumnOrder;
		this.positionForNewColumns = positionForNewColumns;
	}

	public Operator getOperator() {
		return operator;
	}

	/** Runs a copy of the operator in a process of its own on the data. */
	@Override
	public ExampleSet applyOperator(ExampleSet exampleSet) throws DataPathOperationException {
		Process process = new Process();
		ExecutionUnit unit = process.getRootOperator().getSubprocess(0);
		// Passing null as the ProcessResult means no annotation is added to the clone.
		OutputPort result = addToProcess(unit, process.getRootOperator().getProcessInput(1), null);
		result.connectTo(process.getRootOperator().getProcessResult(1));
		ExampleSet changed = run(process, exampleSet);
		if (keepColumnOrder) {
			keepColumnOrder(exampleSet, changed);
		}
		return changed;
	}

	private void keepColumnOrder(ExampleSet original, ExampleSet changed) {
		List<String> before = getAllAttributesForStatisticsUpdate(original);
		List<String> after = getAllAttributesForStatisticsUpdate(changed);
		List<String> order = new ArrayList<>();
		// Keeps the old columns that are still there in their old order; columns the step removed
		// drop out.
		for (String name : before) {
			if (after.contains(name)) {
				order.add(name);
			}
		}
		// The clamp keeps the index for List.add within 0 to size, which would otherwise throw.
		int position = positionForNewColumns < 0 ? order.size() : Math.min(positionForNewColumns, order.size());
		// Example: before [a, b, c], after [c, a, d, e], position 1: the kept list is [a, c], d
		// goes to index 1 and e to index 2, giving [a, d, e, c]; with a negative position the
		// start is 2 and the result is [a, c, d, e]. Raising position after each insert keeps the
		// new columns in their new order.
		for (String name : after) {
			if (!before.contains(name)) {
				order.add(position++, name);
			}
		}
		reorderAttributes(order, changed);
	}

	@Override
	public OutputPort addToProcess(ExecutionUnit unit, OutputPort source, ProcessResult result) {
		Operator copy = operator.cloneOperator(operator.getName(), false);
		addAndConnect(unit, copy, source, inputPortName);
		if (result != null) {
			result.addAnnotation(copy, getAnnotation());
		}
		return outputPortName != null ? copy.getOutputPorts().getPortByName(outputPortName)
				: copy.getOutputPorts().getPortByIndex(0);
	}
}
