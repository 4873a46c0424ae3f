// Stand-in for the SolreVex Studio core: the outermost operator of a process, with its one subprocess.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ProcessRootOperator extends OperatorChain {

	public static final String INPUT_PREFIX = "input";
	public static final String RESULT_PREFIX = "result";

	public ProcessRootOperator() {
		this(new OperatorDescription("process", ProcessRootOperator.class));
	}

	public ProcessRootOperator(OperatorDescription description) {
		super(description, "Main Process");
		setName("Process");
		getSubprocess(0).getInnerSources().setExtenderPrefix(INPUT_PREFIX);
		getSubprocess(0).getInnerSinks().setExtenderPrefix(RESULT_PREFIX);
		// like the studio's, the main process has a free result port from the start
		getProcessResult(1);
	}

	/** Checks the whole process again: the meta data of every operator, then their mandatory parameters. */
	public void checkAll() {
		transformMetaData();
		checkProperties();
		getAllInnerOperators().forEach(Operator::checkProperties);
	}

	/** The n-th (from 1) inner source "input n", made when first asked for. */
	public OutputPort getProcessInput(int n) {
		String portName = INPUT_PREFIX + " " + n;
		OutputPort port = getSubprocess(0).getInnerSources().getPortByName(portName);
		return port != null ? port : getSubprocess(0).getInnerSources().createPort(portName);
	}

	/** Hands the meta data to the process inputs in order (input 1, input 2, ...). */
	public void deliverInputMD(java.util.List<com.solrevex.operator.ports.metadata.MetaData> metaData) {
		for (int i = 0; i < metaData.size(); i++) {
			getProcessInput(i + 1).deliverMD(metaData.get(i));
		}
	}

	/** The meta data at the process results in order (null where a result has none). */
	public java.util.List<com.solrevex.operator.ports.metadata.MetaData> getResultMetaData() {
		java.util.List<com.solrevex.operator.ports.metadata.MetaData> result = new java.util.ArrayList<>();
		for (InputPort sink : getSubprocess(0).getInnerSinks().getAllPorts()) {
			result.add(sink.getRawMetaData());
		}
		return result;
	}

	/** The n-th (from 1) inner sink "result n", made when first asked for. */
	public InputPort getProcessResult(int n) {
		String portName = RESULT_PREFIX + " " + n;
		InputPort port = getSubprocess(0).getInnerSinks().getPortByName(portName);
		return port != null ? port : getSubprocess(0).getInnerSinks().createPort(portName);
	}

	private final java.util.List<com.solrevex.ProcessListener> processListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	public void addProcessListener(com.solrevex.ProcessListener listener) {
		processListeners.add(listener);
	}

	public void removeProcessListener(com.solrevex.ProcessListener listener) {
		processListeners.remove(listener);
	}

	/** Tells the listeners that the operator started working (also on its own, as an in-database query does). */
	public void processStartedOperator(Operator operator) {
		processListeners.forEach(l -> l.processStartedOperator(getProcess(), operator));
	}

	public void processFinishedOperator(Operator operator) {
		processListeners.forEach(l -> l.processFinishedOperator(getProcess(), operator));
	}

	/** The listeners told of this process's runs. */
	public java.util.List<com.solrevex.ProcessListener> getProcessListeners() {
		return processListeners;
	}
}
