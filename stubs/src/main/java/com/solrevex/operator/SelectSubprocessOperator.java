// Stand-in for the SolreVex Studio core: runs one of its subprocesses, the one that select_which names (1-based); "input 1" goes in, "output 1" comes out.
package com.solrevex.operator;

import java.util.List;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class SelectSubprocessOperator extends OperatorChain {

	public static final String PARAMETER_SELECT_WHICH = "select_which";

	private static final int SUBPROCESSES = 3;

	private final InputPort input = getInputPorts().createPort("input 1");
	private final OutputPort output = getOutputPorts().createPort("output 1");

	public SelectSubprocessOperator(OperatorDescription description) {
		super(description, "Selection 1", "Selection 2", "Selection 3");
		for (ExecutionUnit unit : getSubprocesses()) {
			unit.getInnerSources().createPort("input 1");
			unit.getInnerSinks().createPort("output 1");
		}
	}

	@Override
	public void doWork() throws OperatorException {
		ExecutionUnit unit = getSubprocess(getParameterAsInt(PARAMETER_SELECT_WHICH) - 1);
		unit.getInnerSources().getPortByName("input 1").deliver(input.getAnyDataOrNull());
		unit.execute();
		output.deliver(unit.getInnerSinks().getPortByName("output 1").getAnyDataOrNull());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_SELECT_WHICH, "The subprocess to run.", 1, SUBPROCESSES, 1));
		return types;
	}
}
