/*
 * Runs a process stored in the repository as a single step of the current process. The process is
 * loaded on every execution and, when the input flag is set, receives the data from the extendable
 * input ports. Its results go to the extendable result ports in the order the process returns
 * them. A load failure stops the execution with a user error.
 */
package com.solrevex.extension.productivity.operator.meta;

import java.io.IOException;
import java.util.List;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.util.ArrayList;

/**
 * Executes a stored process: the process that {@value #PARAMETER_PROCESS_FILE} names runs on this operator's inputs
 * (in order, when {@value #PARAMETER_USE_INPUT} is set) and its results are delivered in order.
 */
public class ProcessExecutionOperator extends Operator {

	public static final String PARAMETER_PROCESS_FILE = "process_location";

	public static final String PARAMETER_USE_INPUT = "use_input";

	private final InputPortExtender inputExtender = new InputPortExtender("input", getInputPorts());

	private final OutputPortExtender outputExtender = new OutputPortExtender("result", getOutputPorts());

	public ProcessExecutionOperator(OperatorDescription description) {
		super(description);
		// Both extenders are started here, so their ports exist once the operator is constructed.
		inputExtender.start();
		outputExtender.start();
	}

	@Override
	public void doWork() throws OperatorException {
		RepositoryLocation location = getParameterAsRepositoryLocationData(PARAMETER_PROCESS_FILE, ProcessEntry.class);
		Process process;
		try {
			// The process is read anew from the repository on every execution, so changes to the
			// stored process take effect on the next run.
			process = new RepositoryProcessLocation(location).load(null);
		} catch (IOException | XMLException e) {
			// I/O and XML failures become user error 312, which carries the location and the
			// cause's message.
			throw new UserError(this, e, 312, location, e.getMessage());
		}
		// When the flag is off, the process runs on an empty container and this operator's inputs
		// are not passed on.
		List<IOObject> input = getParameterAsBoolean(PARAMETER_USE_INPUT) ? inputExtender.getData(IOObject.class, false)
				: new ArrayList<>();
		IOContainer results = process.run(new IOContainer(input));
		// Results fill the result ports in order, so a process returning three objects delivers
		// them to the first, second and third result ports.
		outputExtender.deliver(results.asList());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_PROCESS_FILE, "The process to execute.", true, false,
				false));
		types.add(new ParameterTypeBoolean(PARAMETER_USE_INPUT, "Whether the operator's inputs are the process's inputs.",
				true, false));
		return types;
	}
}
