// Stand-in for the SolreVex Studio core: a subprocess: operators and the connections between them and the inner ports.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.studio.internal.ProcessFlowFilterRegistry;

public class ExecutionUnit {

	private final OperatorChain enclosingOperator;
	private String name;
	private final List<Operator> operators = new ArrayList<>();

	private final PortOwner innerPortOwner = new PortOwner() {

		@Override
		public Operator getOperator() {
			return enclosingOperator;
		}

		@Override
		public String getName() {
			return enclosingOperator.getName() + "." + ExecutionUnit.this.name;
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return ExecutionUnit.this;
		}
	};

	/** Inner sources deliver the chain's inputs to the operators inside; inner sinks collect their results. */
	private final OutputPorts innerSources = new OutputPorts(innerPortOwner);
	private final InputPorts innerSinks = new InputPorts(innerPortOwner);

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.enclosingOperator = enclosingOperator;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OperatorChain getEnclosingOperator() {
		return enclosingOperator;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	public List<Operator> getOperators() {
		return Collections.unmodifiableList(operators);
	}

	/** The operators of this unit (the list itself). */
	public List<Operator> getChildOperators() {
		return operators;
	}

	/**
	 * Fills this unit with copies of the original's operators and the same connections between them and the inner
	 * ports (an inner port missing here by name is made).
	 */
	public void cloneExecutionUnitFrom(ExecutionUnit original, boolean forParallelExecution) {
		java.util.Map<Operator, Operator> copies = new java.util.HashMap<>();
		for (Operator operator : original.getOperators()) {
			Operator copy = operator.cloneOperator(operator.getName(), forParallelExecution);
			copies.put(operator, copy);
			addOperator(copy);
		}
		List<OutputPort> sources = new ArrayList<>(original.getInnerSources().getAllPorts());
		for (Operator operator : original.getOperators()) {
			sources.addAll(operator.getOutputPorts().getAllPorts());
		}
		for (OutputPort source : sources) {
			InputPort destination = source.getDestination();
			if (destination == null) {
				continue;
			}
			OutputPort from = copiedPort(source, copies, true);
			InputPort to = copiedPort(destination, copies, false);
			if (from != null && to != null && !from.isConnected() && !to.isConnected()) {
				from.connectTo(to);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends com.solrevex.operator.ports.Port> T copiedPort(T port, java.util.Map<Operator, Operator> copies,
			boolean output) {
		Operator owner = port.getPorts().getOwner().getOperator();
		Operator copy = copies.get(owner);
		com.solrevex.operator.ports.Ports<T> ports;
		if (copy != null) {
			ports = (com.solrevex.operator.ports.Ports<T>) (output ? copy.getOutputPorts() : copy.getInputPorts());
		} else {
			ports = (com.solrevex.operator.ports.Ports<T>) (output ? getInnerSources() : getInnerSinks());
		}
		T found = ports.getPortByName(port.getName());
		return found != null ? found : copy == null ? ports.createPort(port.getName()) : null;
	}

	public int addOperator(Operator operator) {
		operators.add(operator);
		operator.setExecutionUnit(this);
		return operators.size() - 1;
	}

	public int addOperator(Operator operator, int index) {
		operators.add(index, operator);
		operator.setExecutionUnit(this);
		return index;
	}

	/** Takes the operator out of this subprocess. */
	public void removeOperator(Operator operator) {
		if (operators.remove(operator)) {
			operator.setExecutionUnit(null);
		}
	}

	public Operator getOperatorByName(String name) {
		for (Operator operator : operators) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	/** All operators inside, recursively through nested chains. */
	public List<Operator> getAllInnerOperators() {
		List<Operator> result = new ArrayList<>();
		for (Operator operator : operators) {
			result.add(operator);
			if (operator instanceof OperatorChain) {
				result.addAll(((OperatorChain) operator).getAllInnerOperators());
			}
		}
		return result;
	}

	/**
	 * The operators in execution order: an operator runs after every operator that feeds one of its inputs; otherwise
	 * the order in which they were added is kept.
	 */
	public List<Operator> topologicalSort() {
		List<Operator> sorted = new ArrayList<>();
		Set<Operator> done = new LinkedHashSet<>();
		for (Operator operator : operators) {
			visit(operator, done, new LinkedHashSet<>(), sorted);
		}
		return sorted;
	}

	private void visit(Operator operator, Set<Operator> done, Set<Operator> visiting, List<Operator> sorted) {
		if (done.contains(operator) || !visiting.add(operator)) {
			return;
		}
		for (InputPort in : operator.getInputPorts().getAllPorts()) {
			OutputPort source = in.getSource();
			if (source != null) {
				Operator predecessor = source.getPorts().getOwner().getOperator();
				if (predecessor != enclosingOperator && operators.contains(predecessor)) {
					visit(predecessor, done, visiting, sorted);
				}
			}
		}
		done.add(operator);
		sorted.add(operator);
	}

	/** Runs the operators in order, the registered process flow filters around each; the inner sinks then hold the results. */
	public void execute() throws OperatorException {
		List<Operator> order = topologicalSort();
		for (int i = 0; i < order.size(); i++) {
			Operator operator = order.get(i);
			ProcessFlowFilterRegistry.INSTANCE.preOperator(i > 0 ? order.get(i - 1) : null, operator);
			operator.execute();
			ProcessFlowFilterRegistry.INSTANCE.postOperator(operator, i + 1 < order.size() ? order.get(i + 1) : null);
		}
	}

	/** Runs meta data checks and rules of the operators in execution order. */
	public void transformMetaData() {
		for (Operator operator : topologicalSort()) {
			operator.transformMetaData();
		}
	}

	/** Clears every port inside, so a new run starts without old data. */
	public void clear(int clearFlags) {
		innerSources.clear(clearFlags);
		innerSinks.clear(clearFlags);
		for (Operator operator : operators) {
			operator.getInputPorts().clear(clearFlags);
			operator.getOutputPorts().clear(clearFlags);
			if (operator instanceof OperatorChain) {
				for (ExecutionUnit unit : ((OperatorChain) operator).getSubprocesses()) {
					unit.clear(clearFlags);
				}
			}
		}
	}
}
