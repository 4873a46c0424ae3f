/*
 * Merges the current data with the second path's data; both routes go through the same wiring in
 * join. applyOperator builds a fresh process whose process inputs 1 and 2 carry the two data sets,
 * and runs it at once. addToProcess first lays the second path's own steps into the given unit,
 * then joins them onto the first path's port. join appends the rows or joins by keys, depending on
 * mergeType, and adds duplicate removal after that where asked. Notes are recorded only where a
 * ProcessResult is given.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.IdTagging;
import com.solrevex.operator.preprocessing.filter.RemoveDuplicates;
import com.solrevex.operator.preprocessing.join.ExampleSetMerge;
import com.solrevex.tools.OperatorService;

import java.util.LinkedList;
import java.util.List;

/**
 * The step that merges the data of a path with the data of a second path: appends its rows ({@link #APPEND}), or
 * joins them by pairs of key columns (first, second) or, where ids are generated, by a new id column on both sides;
 * the join type is one of {@link BeltTableJoin#JOIN_TYPES}. Duplicate rows of the result may be removed.
 */
public class MergeDataPathOperator extends DataPathOperator {

	/** The merge type that appends the rows of the second data set. */
	public static final String APPEND = "append";

	private final DataPath secondDataPath;
	private final String mergeType;
	private final boolean removeDuplicates;
	private final boolean generateIds;
	private final List<String[]> joinKeys;

	public MergeDataPathOperator(String annotation, DataPath secondDataPath, String mergeType, boolean removeDuplicates,
			boolean generateIds, List<String[]> joinKeys, List<UsageStatisticsEntry> usageStatistics) {
		super("Merge", annotation, new LinkedList<>(), usageStatistics);
		this.secondDataPath = secondDataPath;
		this.mergeType = mergeType;
		this.removeDuplicates = removeDuplicates;
		this.generateIds = generateIds;
		this.joinKeys = joinKeys;
	}

	public DataPath getSecondDataPath() {
		return secondDataPath;
	}

	@Override
	public ExampleSet applyOperator(ExampleSet exampleSet) throws DataPathOperationException {
		// A new process is built on each call, and join gets no ProcessResult here, so no notes
		// are recorded.
		Process process = new Process();
		ExecutionUnit unit = process.getRootOperator().getSubprocess(0);
		OutputPort result = join(unit, process.getRootOperator().getProcessInput(1),
				process.getRootOperator().getProcessInput(2), null);
		result.connectTo(process.getRootOperator().getProcessResult(1));
		ExampleSet merged = run(process, exampleSet, secondDataPath.getCurrentExampleSet());
		// The base class's list is replaced, not extended, so columns from an earlier run don't
		// linger; MainView.applyTransformations reads this list to refresh statistics.
		getAttributesForStatisticsUpdate().clear();
		getAttributesForStatisticsUpdate().addAll(getAllAttributesForStatisticsUpdate(merged));
		return merged;
	}

	/** The second path's own process part goes into the unit before the join. */
	@Override
	public OutputPort addToProcess(ExecutionUnit unit, OutputPort source, ProcessResult result)
			throws DataPathOperationException {
		// The second path goes into the same unit before the join, so that its output port exists
		// to connect.
		OutputPort second = secondDataPath.addToUnit(unit, result);
		return join(unit, source, second, result);
	}

	private OutputPort join(ExecutionUnit unit, OutputPort first, OutputPort second, ProcessResult result)
			throws DataPathOperationException {
		try {
			// Any mergeType other than APPEND is passed to the join unchanged as its join_type.
			OutputPort merged = APPEND.equals(mergeType) ? append(unit, first, second, result)
					: joinByKeys(unit, first, second, result);
			if (!removeDuplicates) {
				return merged;
			}
			// The note stays on the append or join operator; this duplicate removal's output
			// becomes the step's output.
			Operator duplicates = OperatorService.createOperator(RemoveDuplicates.class);
			duplicates.setParameter("attribute_filter_type", "all");
			addAndConnect(unit, duplicates, merged, null);
			return duplicates.getOutputPorts().getPortByIndex(0);
		} catch (OperatorCreationException e) {
			throw new DataPathOperationException(e.getMessage(), e);
		}
	}

	private OutputPort append(ExecutionUnit unit, OutputPort first, OutputPort second, ProcessResult result)
			throws OperatorCreationException {
		Operator append = OperatorService.createOperator(ExampleSetMerge.class);
		addAndConnect(unit, append, first, null);
		// The first source is wired through addAndConnect with no port name, and the second
		// straight to input index 1.
		second.connectTo(append.getInputPorts().getPortByIndex(1));
		if (result != null) {
			result.addAnnotation(append, getAnnotation());
		}
		return append.getOutputPorts().getPortByIndex(0);
	}

	private OutputPort joinByKeys(ExecutionUnit unit, OutputPort first, OutputPort second, ProcessResult result)
			throws OperatorCreationException {
		Operator join = OperatorService.createOperator(BeltTableJoin.class);
		join.setParameter("join_type", mergeType);
		join.setParameter("remove_double_attributes", "false");
		List<String[]> keys = joinKeys;
		// With generated ids, both sides get a new id column and the join keys on it, so the
		// configured joinKeys give way to an empty list.
		if (generateIds) {
			first = tagIds(unit, first);
			second = tagIds(unit, second);
			join.setParameter("use_id_attribute_as_key", "true");
			keys = new LinkedList<>();
		}
		join.setListParameter("key_attributes", keys);
		addAndConnect(unit, join, first, "left");
		// The first path always feeds the port named left, and the second the one named right.
		second.connectTo(join.getInputPorts().getPortByName("right"));
		if (result != null) {
			result.addAnnotation(join, getAnnotation());
		}
		return join.getOutputPorts().getPortByIndex(0);
	}

	private static OutputPort tagIds(ExecutionUnit unit, OutputPort source) throws OperatorCreationException {
		Operator ids = OperatorService.createOperator(IdTagging.class);
		addAndConnect(unit, ids, source, null);
		return ids.getOutputPorts().getPortByIndex(0);
	}
}
