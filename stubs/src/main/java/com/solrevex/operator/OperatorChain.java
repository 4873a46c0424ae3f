// Stand-in for the SolreVex Studio core: an operator that holds subprocesses.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class OperatorChain extends Operator {

	private final List<ExecutionUnit> subprocesses = new ArrayList<>();

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		for (String subprocessName : subprocessNames) {
			subprocesses.add(new ExecutionUnit(this, subprocessName));
		}
	}

	/** A copy of the operator with copies of its subprocesses. */
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		OperatorChain clone = (OperatorChain) super.cloneOperator(name, forParallelExecution);
		for (int i = 0; i < getNumberOfSubprocesses() && i < clone.getNumberOfSubprocesses(); i++) {
			clone.getSubprocess(i).cloneExecutionUnitFrom(getSubprocess(i), forParallelExecution);
		}
		return clone;
	}

	/** Drops what the inner sinks of every subprocess hold. */
	public void clearAllInnerSinks() {
		for (ExecutionUnit unit : getSubprocesses()) {
			unit.getInnerSinks().clear(com.solrevex.operator.ports.Port.CLEAR_DATA);
		}
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses.get(index);
	}

	public List<ExecutionUnit> getSubprocesses() {
		return subprocesses;
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.size();
	}

	/** Adds a subprocess at the index (for chains whose number of subprocesses changes). */
	protected ExecutionUnit addSubprocess(int index) {
		ExecutionUnit unit = new ExecutionUnit(this, "Subprocess " + (subprocesses.size() + 1));
		subprocesses.add(index, unit);
		return unit;
	}

	public List<Operator> getAllInnerOperators() {
		List<Operator> result = new ArrayList<>();
		for (ExecutionUnit unit : subprocesses) {
			result.addAll(unit.getAllInnerOperators());
		}
		return result;
	}

	public List<Operator> getImmediateChildren() {
		List<Operator> result = new ArrayList<>();
		for (ExecutionUnit unit : subprocesses) {
			result.addAll(unit.getOperators());
		}
		return result;
	}

	/** By default, runs every subprocess in turn. */
	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit unit : subprocesses) {
			unit.execute();
		}
	}

	@Override
	public void transformMetaData() {
		super.transformMetaData();
		for (ExecutionUnit unit : subprocesses) {
			unit.transformMetaData();
		}
	}

	@Override
	public String toString() {
		return getName() + Arrays.toString(subprocesses.stream().map(ExecutionUnit::getName).toArray());
	}
}
