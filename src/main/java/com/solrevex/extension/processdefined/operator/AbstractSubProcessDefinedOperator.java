/*
 * Runs a stored process as an operator chain whose nested subprocesses are supplied by the user.
 * additionalStart builds one execution unit per subprocess described in the cached template.
 * preprocessProcess and getInnerProcess plug those units into the CustomSubprocess placeholders of
 * the stored process, the latter by moving operators into each placeholder and rewiring its
 * boundary ports by index. doWork runs the process; when a failure is attributed to a placeholder,
 * it uses error origins registered through setErrorOrigin to report the real operator and port
 * instead.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.util.SubprocessInfo;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.ProcessExecutionUserErrorError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class that implements the specifics of the sub-process defined {@link CustomOperator} implementations, on top of an {@link OperatorChain}.
 */
public abstract class AbstractSubProcessDefinedOperator extends OperatorChain implements CustomOperator {

	/**
	 * Used to transform the metadata at the ports of the operator.
	 */
	private final CustomOperatorPorts customOperatorPorts;

	private com.solrevex.Process cachedProcess;

	private CustomOperatorTemplate template;

	private ProcessSetupError cachedError = null;

	private boolean parallelExecution = false;
	/**
	 * Maps a raised UserError, by reference identity, to the name of the operator that caused it;
	 * null until the first registration and reset after each run.
	 */
	private Map<UserError, String> errorOrigins = null;

	/**
	 * Create an instance of this operator.
	 *
	 * @param description
	 * 		the operator description
	 */
	AbstractSubProcessDefinedOperator(OperatorDescription description) {
		super(description);
		customOperatorPorts = new CustomOperatorPorts(this);
	}

	@Override
	public void additionalStart() {
		// Without a cached template no subprocesses are created. Each SubprocessInfo yields the
		// execution unit at its index, with ports numbered from 1: for example 2 inputs and 1
		// output give sources input1, input2 and sink result1.
		CustomOperatorUtils.loadPortInfo(this);
		if(template != null) {
			List<SubprocessInfo> subprocessInfos = template.getSubprocessInfos();

			for (int i = 0; i < subprocessInfos.size(); i++) {
				ExecutionUnit executionUnit = addSubprocess(i);
				executionUnit.setName(subprocessInfos.get(i).getName());
				for (int input = 0; input < subprocessInfos.get(i).getInputs(); input++) {
					executionUnit.getInnerSources().createPort("input" + (input + 1));
				}
				for (int output = 0; output < subprocessInfos.get(i).getOutputs(); output++) {
					executionUnit.getInnerSinks().createPort("result" + (output + 1));
				}
				makeDirtyOnUpdate(executionUnit.getInnerSinks());
			}
		}
	}

	@Override
	public void preprocessProcess(com.solrevex.Process embeddedProcess) {
		List<ExecutionUnit> subprocesses = getSubprocesses();

		int subprocessCount = 0;
		// Placeholders are matched to this operator's subprocesses by position, in the order
		// getAllInnerOperators returns them. The loop stops once every subprocess is assigned, so
		// with 2 subprocesses and 3 placeholders the third is left untouched.
		for (Operator operator : embeddedProcess.getRootOperator().getSubprocess(0).getAllInnerOperators()) {
			if (operator instanceof CustomSubprocess) {
				((CustomSubprocess) operator).setSubprocess(subprocesses.get(subprocessCount++));
				if(subprocessCount >= subprocesses.size()){
					break;
				}
			}
		}

	}

	@Override
	public com.solrevex.Process getInnerProcess() {
		// Returns null when no template is cached or its process cannot be read.
		if(getCachedTemplate() == null){
			return null;
		}
		try {
			com.solrevex.Process baseProcess = getCachedTemplate().getProcess();
			// The stored process takes over the macros of the cached process first, then gets the
			// user's operators and this operator's parameter values.
			baseProcess.getContext().setMacros(getCachedProcess().getContext().getMacros());
			replaceCustomSubprocesses(baseProcess);
			CustomOperatorUtils.setParametersSafe(baseProcess, this);
			return baseProcess;

		} catch (IOException | XMLException e) {
			return null;
		}
	}

	private void replaceCustomSubprocesses(com.solrevex.Process baseProcess) {
		// The first pass empties every placeholder, removing its operators and disconnecting its
		// inner sinks, so the moved operators land on free ports.
		for (Operator operator : baseProcess.getRootOperator().getSubprocess(0).getAllInnerOperators()) {
			if (operator instanceof CustomSubprocess) {
				//remove inner operators
				for(Operator child : ((CustomSubprocess) operator).getSubprocess(0).getChildOperators()){
					child.remove();
				}
				//disconnect ports
				for (InputPort port : ((CustomSubprocess) operator).getSubprocess(0).getInnerSinks().getAllPorts()) {
					if(port.isConnected()){
						port.disconnect();
					}
				}
			}
		}

		// Operators are taken from the subprocesses of a clone rather than from this operator.
		// They are assigned to placeholders by position, with the same stop rule as
		// preprocessProcess.
		List<ExecutionUnit> subprocesses = ((OperatorChain) cloneOperator("name", false)).getSubprocesses();

		int subprocessCount = 0;
		for (Operator operator : baseProcess.getRootOperator().getSubprocess(0).getAllInnerOperators()) {
			if (operator instanceof CustomSubprocess) {
				CustomSubprocess subprocess = (CustomSubprocess) operator;
				ExecutionUnit executionUnit = subprocesses.get(subprocessCount++);
				moveAndRewireOperators(subprocess, executionUnit);
				if(subprocessCount >= subprocesses.size()){
					break;
				}
			}
		}
	}

	private void moveAndRewireOperators(CustomSubprocess subProcessOperator, ExecutionUnit origin) {
		// The boundary links are recorded and cut before any operator moves. Through links run
		// straight from a source to a sink and involve no operator.
		Map<Integer, InputPort> inConnections = getInConnections(origin);
		Map<Integer, OutputPort> outConnections = getOutConnections(origin);
		Map<Integer, Integer> throughConnections = getThroughConnections(origin, inConnections.keySet());

		List<Operator> selectedOperators = new ArrayList<>(origin.getChildOperators());

		//remove operators, but keep the connections between them
		//add operators to new subprocess
		for (Operator op : selectedOperators) {
			// Each move keeps only the links among the selected operators; links to the boundary
			// ports were cut above and are restored by connect.
			op.removeAndKeepConnections(selectedOperators);
			subProcessOperator.getSubprocess(0).addOperator(op);
		}

		//adjust numbers of ports
		subProcessOperator.ensureNumberOfPorts(origin.getInnerSources().getNumberOfPorts(), origin.getInnerSinks().getNumberOfPorts());

		//reconnect ports
		ExecutionUnit subprocess = subProcessOperator.getSubprocess(0);
		// Port indexes are reused unchanged, so source i and sink j of the origin become source i
		// and sink j of the placeholder's subprocess.
		connect(inConnections, outConnections, throughConnections, subprocess);
	}

	/**
	 * Restores three kinds of links on the target subprocess: sources to the operator inputs they
	 * feed, operator outputs to sinks, and sources wired straight to sinks.
	 */
	private void connect(Map<Integer, InputPort> inConnections, Map<Integer, OutputPort> outConnections, Map<Integer, Integer> throughConnections, ExecutionUnit subprocess) {
		for (Map.Entry<Integer, InputPort> entry : inConnections.entrySet()) {
			subprocess.getInnerSources().getPortByIndex(entry.getKey()).connectTo(entry.getValue());
		}
		for (Map.Entry<Integer, OutputPort> entry : outConnections.entrySet()) {
			subprocess.getInnerSinks().getPortByIndex(entry.getKey()).connectTo(entry.getValue());
		}
		for (Map.Entry<Integer, Integer> entry : throughConnections.entrySet()) {
			subprocess.getInnerSources().getPortByIndex(entry.getKey()).connectTo(subprocess.getInnerSinks().getPortByIndex(entry.getValue()));
		}
	}

	/**
	 * Records, per inner source index, the operator input it feeds and cuts that link; a source
	 * wired straight to a sink is left for getThroughConnections. Example: source 0 feeding an
	 * operator's input port is stored as 0 mapped to that port.
	 */
	private Map<Integer, InputPort> getInConnections(ExecutionUnit origin) {
		Map<Integer, InputPort> connections = new LinkedHashMap<>();
		Set<InputPort> sinkPorts = new HashSet<>(origin.getInnerSinks().getAllPorts());
		for (int i = 0; i < origin.getInnerSources().getNumberOfPorts(); i++) {
			OutputPort portByIndex = origin.getInnerSources().getPortByIndex(i);
			if(portByIndex.isConnected()){
				InputPort opposite = portByIndex.getOpposite();
				if(!sinkPorts.contains(opposite)){
					connections.put(i, opposite);
					opposite.lock();
					opposite.disconnect();
					opposite.unlock();
				}
			}
		}
		return connections;
	}

	/**
	 * Counterpart of getInConnections for the inner sinks. Each sink index maps to the operator
	 * output that feeds it, and that link is cut; links coming straight from a source are skipped.
	 */
	private Map<Integer, OutputPort> getOutConnections(ExecutionUnit origin) {
		Map<Integer, OutputPort> connections = new LinkedHashMap<>();
		Set<OutputPort> sourcePorts = new HashSet<>(origin.getInnerSources().getAllPorts());
		for (int i = 0; i < origin.getInnerSinks().getNumberOfPorts(); i++) {
			InputPort portByIndex = origin.getInnerSinks().getPortByIndex(i);
			if(portByIndex.isConnected()){
				OutputPort opposite = portByIndex.getOpposite();
				if(!sourcePorts.contains(opposite)){
					connections.put(i, opposite);
					opposite.lock();
					opposite.disconnect();
					opposite.unlock();
				}
			}
		}
		return connections;
	}

	/**
	 * Maps a source index to the index of the sink it is wired to directly, skipping indices in
	 * ignore. Example: source 1 connected to the third sink gives the entry 1 to 2.
	 */
	private Map<Integer, Integer> getThroughConnections(ExecutionUnit origin, Set<Integer> ignore) {
		Map<Integer, Integer> connections = new LinkedHashMap<>();
		List<InputPort> sinkPorts = origin.getInnerSinks().getAllPorts();
		for (int i = 0; i < origin.getInnerSources().getNumberOfPorts(); i++) {
			if (!ignore.contains(i)) {
				OutputPort portByIndex = origin.getInnerSources().getPortByIndex(i);
				if (portByIndex.isConnected()) {
					InputPort opposite = portByIndex.getOpposite();
					// indexOf gives -1 when the opposite port is not one of the sinks, and such
					// sources are skipped.
					int index = sinkPorts.indexOf(opposite);
					if (index >= 0) {
						connections.put(i, index);
					}
				}
			}
		}
		return connections;
	}

	@Override
	public Operator asOperator() {
		return this;
	}

	@Override
	public InputPortExtender getInputExtender() {
		return customOperatorPorts.getInputExtender();
	}

	@Override
	public OutputPortExtender getOutputExtender() {
		return customOperatorPorts.getOutputExtender();
	}

	@Override
	public com.solrevex.Process getCachedProcess() {
		return cachedProcess;
	}

	@Override
	public void setCachedProcess(com.solrevex.Process process) {
		this.cachedProcess = process;
	}

	@Override
	public CustomOperatorTemplate getCachedTemplate() {
		return template;
	}

	@Override
	public void setCachedTemplate(CustomOperatorTemplate template) {
		this.template = template;
	}

	@Override
	public ProcessSetupError getCachedError() {
		return cachedError;
	}

	@Override
	public void setCachedError(ProcessSetupError cachedError) {
		this.cachedError = cachedError;
	}

	@Override
	public void handleMetaDataAndPorts() {
		// Always compute metadata for sub-process operators
		customOperatorPorts.transform();
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		CustomOperatorUtils.performAdditionalChecks(this);
	}

	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		final AbstractSubProcessDefinedOperator clone = (AbstractSubProcessDefinedOperator) super.cloneOperator(name, forParallelExecution);
		clone.parallelExecution = forParallelExecution;
		return clone;
	}

	@Override
	public com.solrevex.Process preprocessAfterLoading(com.solrevex.Process process) {
		if (parallelExecution) {
			// Same rule as in the non-chain base class: only parallel clones clone while holding
			// the shared process cache lock.
			synchronized (CustomOperatorCache.PROCESS_CACHE) {
				return process.clone();
			}
		} else {
			return process.clone();
		}
	}


	@Override
	public void doWork() throws OperatorException {

		try {
			doCustomWork();
		} catch (ProcessExecutionUserErrorError e) {
			UserError userError = e.getUserError();
			// Only errors attributed to a placeholder are rewritten; any other error is rethrown
			// still wrapped.
			if (userError.getOperator() instanceof CustomSubprocess) {
				String causingOperator = getCausingOperator(userError);
				// If no origin was registered for this exact error instance, the wrapper is
				// rethrown unchanged.
				if (causingOperator != null) {
					// The causing operator is looked up by name in this operator's own process.
					// For a port error that names a port, the port is replaced by the input port
					// of the same name on that operator.
					Operator replaceOperator = getProcess().getOperator(causingOperator);
					userError.setOperator(replaceOperator);
					if (userError instanceof PortUserError) {
						PortUserError portError = (PortUserError) userError;

						if(portError.getPort() != null && portError.getPort().getName() != null){
							InputPort portByName = replaceOperator.getInputPorts().getPortByName(portError.getPort().getName());
							portError.setPort(portByName);
						}
					}
					// The unwrapped UserError is thrown so the report points at the user's
					// operator rather than at the placeholder.
					throw userError;
				}
				throw e;
			} else {
				throw e;
			}
		} finally {
			// Origins are cleared after every run, whether it succeeded or failed, so entries from
			// one run cannot match errors of a later one.
			clearErrorOrigins();
		}
	}


	/**
	 * All three accessors of errorOrigins synchronize on this operator, so registration, lookup
	 * and clearing do not interleave. With identity keys, a lookup only succeeds for the very
	 * error instance that was registered.
	 */
	synchronized void setErrorOrigin(UserError e, String causingOperatorName) {
		if(errorOrigins == null){
			errorOrigins = new IdentityHashMap<>();
		}
		errorOrigins.put(e, causingOperatorName);
	}

	private synchronized void clearErrorOrigins() {
		errorOrigins = null;
	}

	private synchronized String getCausingOperator(UserError e) {
		// no origins are known until one has been registered
		return errorOrigins == null ? null : errorOrigins.get(e);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Builds the parameter list from the inherited chain parameters through the CustomOperator
		// overload.
		return getParameterTypes(super.getParameterTypes());
	}
}
