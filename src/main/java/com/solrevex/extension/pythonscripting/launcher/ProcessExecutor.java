package com.solrevex.extension.pythonscripting.launcher;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Runs a whole process (its root operator) or a single operator of it on the inputs.
 */
public class ProcessExecutor {

	/**
	 * @return the process's results, or the objects at the operator's output ports in port order (null where an output
	 * 		delivered nothing)
	 */
	public IOContainer run(Operator operator, IOContainer inputs) throws OperatorException {
		if (operator instanceof ProcessRootOperator) {
			return operator.getProcess().run(inputs);
		}
		List<InputPort> ports = operator.getInputPorts().getAllPorts();
		for (int i = 0; i < ports.size(); i++) {
			ports.get(i).receive(i < inputs.size() ? inputs.getElementAt(i) : null);
		}
		operator.execute();
		List<IOObject> results = new ArrayList<>();
		for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
			results.add(port.getDataOrNull(IOObject.class));
		}
		return new IOContainer(results);
	}
}
