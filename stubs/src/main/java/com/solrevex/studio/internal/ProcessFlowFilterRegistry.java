// Stand-in for the SolreVex Studio core: the process flow filters that the process runner calls around each operator.
package com.solrevex.studio.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.execution.FlowData;
import com.solrevex.operator.execution.ProcessFlowFilter;
import com.solrevex.operator.ports.Port;

public enum ProcessFlowFilterRegistry {

	INSTANCE;

	private final List<ProcessFlowFilter> filters = new CopyOnWriteArrayList<>();

	public void register(ProcessFlowFilter filter) {
		if (filter != null && !filters.contains(filter)) {
			filters.add(filter);
		}
	}

	public void unregister(ProcessFlowFilter filter) {
		filters.remove(filter);
	}

	/** Calls every filter before an enabled operator runs, with the objects at its inputs. */
	public void preOperator(Operator previousOperator, Operator nextOperator) throws OperatorException {
		if (filters.isEmpty() || !nextOperator.isEnabled()) {
			return;
		}
		List<FlowData> input = flowData(nextOperator.getInputPorts().getAllPorts());
		for (ProcessFlowFilter filter : filters) {
			filter.preOperator(previousOperator, nextOperator, input);
		}
	}

	/** Calls every filter after an enabled operator ran, with the objects at its outputs. */
	public void postOperator(Operator previousOperator, Operator nextOperator) throws OperatorException {
		if (filters.isEmpty() || !previousOperator.isEnabled()) {
			return;
		}
		List<FlowData> output = flowData(previousOperator.getOutputPorts().getAllPorts());
		for (ProcessFlowFilter filter : filters) {
			filter.postOperator(previousOperator, nextOperator, output);
		}
	}

	private static List<FlowData> flowData(List<? extends Port> ports) {
		List<FlowData> data = new ArrayList<>();
		for (Port port : ports) {
			if (port.getRawData() != null) {
				data.add(new FlowData(port.getRawData(), port));
			}
		}
		return data;
	}
}
