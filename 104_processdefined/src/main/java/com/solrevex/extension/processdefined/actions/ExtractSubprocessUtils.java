package com.solrevex.extension.processdefined.actions;

import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.solrevex.io.process.AnnotationProcessXMLFilter;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.MacroDefinitionOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Collects the methods used for extracting either an entire process or selected operators into a
 * {@link SimpleOperatorChain}. This includes retaining ports, moving annotations & macros, and
 * placing the {@link SimpleOperatorChain} in the original process location for selected operators.
 */
public enum ExtractSubprocessUtils {
	/**
	 * Single enum constant acting as the shared instance.
	 */
	INSTANCE;

	/**
	 * Converts a SolreVex process into a {@link SimpleOperatorChain}, ignoring the input and output
	 * wrapper operators and copying macros using the {@link MacroDefinitionOperator}.
	 *
	 * @param process
	 * 		which should be converted into a {@code OperatorChain}
	 * @return a {@code OperatorChain} with all process operators as children
	 * @throws OperatorCreationException
	 * 		if the operator chain could not be instantiated
	 */
	public OperatorChain extract(com.solrevex.Process process) throws OperatorCreationException {
		// Copied so the wrappers can be filtered out without changing the process's own operator
		// list.
		List<Operator> operators = new ArrayList<>(process.getRootOperator().getSubprocess(0).getOperators());
		// ignore subprocess adaptor wrappers
		operators.removeIf(o -> o.getOperatorDescription().getKey().equals("input_wrapper")
				|| o.getOperatorDescription().getKey().equals("output_wrapper"));

		OperatorChain subProcessOperator;

		// Only the wrapper operators were present, so the result is a chain whose inputs pass
		// straight through.
		if (operators.isEmpty()) { // empty subprocess, directly connected
			subProcessOperator = emptyConnectedSubprocess(process);
		} else {
			subProcessOperator = extract(operators);
		}

		// copy macros
		List<Pair<String, String>> macros = process.getContext().getMacros();
		if (!macros.isEmpty()) {
			MacroDefinitionOperator macroOperator = OperatorService.createOperator(MacroDefinitionOperator.class);
			List<String[]> macrosStringList = macros.stream()
					.map(p -> new String[]{p.getFirst(), p.getSecond()})
					.collect(Collectors.toList());
			macroOperator.setParameter("macros",
					ParameterTypeList.transformList2String(macrosStringList));

			// Index 0 makes the macro operator the first operator of the chain.
			subProcessOperator.getSubprocess(0).addOperator(macroOperator, 0);
		}

		// copy annotations
		WorkflowAnnotations processAnnotations = AnnotationProcessXMLFilter.lookupProcessAnnotations(process.getRootOperator()
				.getSubprocess(0));
		if (processAnnotations != null && !processAnnotations.isEmpty()) {
			ExecutionUnit subprocessUnit = subProcessOperator.getSubprocess(0);
			for (WorkflowAnnotation annotation : processAnnotations.getAnnotationsDrawOrder()) {
				AnnotationProcessXMLFilter.addProcessAnnotation(annotation.createProcessAnnotation(subprocessUnit));
			}
		}
		// disconnect and free original process such that ports can be reused
		subProcessOperator.remove();

		return subProcessOperator;
	}

	/**
	 * Create empty subprocess operator with input and output ports passthroughed
	 *
	 * @param process
	 * 		containing the empty operator chain
	 * @return the subprocess operator
	 * @throws OperatorCreationException
	 * 		if the operator chain could not be instantiated
	 */
	private OperatorChain emptyConnectedSubprocess(com.solrevex.Process process) throws OperatorCreationException {
		// Create passed through subprocess
		ExecutionUnit parent = process.getRootOperator().getSubprocess(0);
		parent.getOperators().forEach(o -> {
			// Each wrapper is bypassed before removal, so its sources link directly to its
			// destinations. The loop below reads those direct links.
			doPassthroughPorts(o);
			o.remove();
		});

		SimpleOperatorChain subProcessOperator = OperatorService.createOperator(SimpleOperatorChain.class);
		parent.addOperator(subProcessOperator, 0);

		// extend inner ports
		subProcessOperator.getInputExtender().ensureMinimumNumberOfPorts(parent.getInnerSources().getNumberOfPorts());
		subProcessOperator.getOutputExtender().ensureMinimumNumberOfPorts(parent.getInnerSinks().getNumberOfPorts());

		// connect the sources and sinks
		for (int i = 0; i < parent.getInnerSources().getNumberOfPorts(); i++) {
			OutputPort sourcePort = parent.getInnerSources().getPortByIndex(i);
			if (sourcePort.isConnected()) {
				for (int j = 0; j < parent.getInnerSinks().getNumberOfPorts(); j++) {
					InputPort sinkPort = parent.getInnerSinks().getPortByIndex(j);
					// After the wrappers are bypassed, inner source i may connect straight to
					// inner sink j. The same link is rebuilt inside the chain, e.g. source 0 to
					// sink 2 becomes chain inner source 0 to chain inner sink 2.
					if (sourcePort.getOpposite() == sinkPort) {
						subProcessOperator.getSubprocess(0).getInnerSources().getPortByIndex(i).connectTo(subProcessOperator.getSubprocess(0).getInnerSinks().getPortByIndex(j));
					}
				}
			}
		}

		return subProcessOperator;
	}

	/**
	 * Disconnects the given operator and reconnects the sources of its input ports directly to the
	 * destinations of its output ports
	 *
	 * @param op
	 * 		the operator to be bypassed
	 */
	public static void doPassthroughPorts(Operator op) {
		List<Port> toUnlock = new LinkedList<>();
		try {
			List<OutputPort> sources = collectAndLockPorts(op.getInputPorts(), toUnlock);
			sources.forEach(Port::disconnect);
			List<InputPort> destinations = collectAndLockPorts(op.getOutputPorts(), toUnlock);
			destinations.forEach(Port::disconnect);
			reconnectPorts(sources, destinations);
		} finally {
			for (Port port : toUnlock) {
				port.unlock();
			}
		}
	}

	private static <P extends Port<P, ?>> List<P> collectAndLockPorts(Ports<? extends Port<?, P>> ports,
	                                                                  List<Port> toUnlock) {
		return ports.getAllPorts().stream()
				.filter(Port::isConnected)
				.map(Port::getOpposite)
						// only care about non-disabled operators
				.filter(p -> p.getPorts().getOwner().getOperator().isEnabled())
						//add to the list to unlock
				.peek(toUnlock::add)
						//lock
				.peek(Port::lock)
				.collect(Collectors.toList());
	}

	private static void reconnectPorts(List<OutputPort> sources, List<InputPort> destinations) {
		// Sources and destinations pair by position, and any surplus stays disconnected. With 3
		// sources and 2 destinations, the third source ends up unconnected.
		int min = Math.min(sources.size(), destinations.size());
		for (int i = 0; i < min; i++) {
			sources.get(i).connectTo(destinations.get(i));
		}
	}


	/**
	 * Wraps the selected operators into a {@link SimpleOperatorChain}.
	 * Tries to preserve connections and operator location.
	 *
	 * @param selectedOperators
	 * 		to be extracted
	 */
	private OperatorChain extract(List<Operator> selectedOperators) throws OperatorCreationException {
		if (selectedOperators == null || selectedOperators.isEmpty()) {
			return null;
		}

		// find location and connections of selected operators
		ExecutionUnit parent;
		try {
			parent = selectedOperators.stream()
					.map(Operator::getExecutionUnit)
					.distinct()
					.reduce((a, b) -> {
						throw new RuntimeException("different parents for operators");
					})
					.orElse(null);
			if (parent == null) {
				return null;
			}
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("selected operators have different parents", ex);
		}

		// find the index of the last selected operator
		int lastOperatorIndex = selectedOperators.stream()
				.mapToInt(parent::getIndexOfOperator)
				.max()
				.orElse(0);

		// create subprocess and move all selected operators into it
		SimpleOperatorChain subProcessOperator = OperatorService.createOperator(SimpleOperatorChain.class);
		// The chain goes right after the last selected operator. Selections at indices 2 and 5 put
		// it at 6.
		parent.addOperator(subProcessOperator, lastOperatorIndex + 1);

		// move and rewire selected operators
		moveAndRewireOperators(subProcessOperator, selectedOperators);

		return subProcessOperator;
	}

	/**
	 * Moves the given selected operators into the given subprocess and rewires to keep the connections within the given operators
	 * and rewires the missing connections through the ports of the subprocess operator.
	 *
	 * @param subProcessOperator
	 * 		the subprocess containing the selected operators
	 * @param selectedOperators
	 * 		the operators to be extracted into the a subprocess
	 */
	private void moveAndRewireOperators(SimpleOperatorChain subProcessOperator, List<Operator> selectedOperators) {

		// collect connected ports
		List<InputPort> connectedInPorts = getConnectedPorts(selectedOperators, Operator::getInputPorts);
		List<OutputPort> connectedOutPorts = getConnectedPorts(selectedOperators, Operator::getOutputPorts);

		for (Operator op : selectedOperators) {
			// store and disconnect connections across the subprocess borders
			Map<OutputPort, InputPort> inConnections = getConnections(op.getInputPorts(), connectedOutPorts);
			Map<OutputPort, InputPort> outConnections = getConnections(op.getOutputPorts(), connectedInPorts);

			// move all selected operators into the subprocess operator, keeping the connections between the
			// selected operators
			op.removeAndKeepConnections(selectedOperators);
			subProcessOperator.getSubprocess(0).addOperator(op);

			// bridge existing connections (across subprocess borders) with new ports
			InputPorts inputPorts = subProcessOperator.getInputPorts();
			OutputPorts outputPorts = subProcessOperator.getOutputPorts();
			ExecutionUnit subprocess = subProcessOperator.getSubprocess(0);
			OutputPorts innerSources = subprocess.getInnerSources();
			InputPorts innerSinks = subprocess.getInnerSinks();
			bridgeConnections(inConnections, inputPorts, innerSources);
			// Incoming links run from the outside source through chain input i and inner source i.
			// Outgoing links run from inner sink i through chain output i to the outside.
			bridgeConnections(outConnections, innerSinks, outputPorts);
		}
	}

	/**
	 * Collect all connected ports of the given list of operators, extracted by the given function (i.e. getInputPorts).
	 *
	 * @param selectedOperators
	 * 		to search through
	 * @param portExtractor
	 * 		to grab all ports of given operator
	 * @param <P>
	 * 		type of the port (In or OutputPort)
	 * @return a list of all connected ports
	 */
	private static <P extends Port> List<P> getConnectedPorts(List<Operator> selectedOperators,
	                                                          Function<Operator, Ports<P>> portExtractor) {
		return selectedOperators.stream()
				.map(portExtractor)
				.flatMap(ports -> ports.getAllPorts().stream())
				.filter(Port::isConnected)
				.collect(Collectors.toList());
	}

	/**
	 * Retrieves and disconnects all connections from the given ports whose opposite port is not
	 * contained in the given connected ports, i.e. the connections leaving the selection.
	 *
	 * @param ports
	 * 		to check for connections. Either all input ports or all output ports
	 * @param connectedPorts
	 * 		to skip because their connections stay within the selection
	 * @return a map containing all disconnected connections from the given ports
	 */
	private static Map<OutputPort, InputPort> getConnections(Ports<?> ports, List<? extends Port> connectedPorts) {
		return ports.getAllPorts().stream()
				.filter(port -> port.isConnected() && !connectedPorts.contains(port.getOpposite()))
				.map(ExtractSubprocessUtils::staticDisconnect)
						//preserve order
				.collect(Collectors.toMap(Pair::getFirst, Pair::getSecond, (a, b) -> a, LinkedHashMap::new));
	}

	/**
	 * Disconnects both sides of the port and unlocks them.
	 *
	 * @param port
	 * 		to disconnect
	 * @return a pair of the disconnected ports (from, to)
	 */
	private static Pair<OutputPort, InputPort> staticDisconnect(Port port) {
		OutputPort start = port.getSource();
		// getSource gives the output side whether the port passed in is an input or an output
		// port.
		InputPort end = (InputPort) start.lockDisconnectAndGet();
		start.unlock();
		end.unlock();

		return new Pair<>(start, end);
	}

	/**
	 * Reconnects a list of connections using two in/output ports to jump across the subprocess border.
	 *
	 * @param connectionMap
	 * 		to reconnect
	 * @param bridgeIn
	 * 		the input ports on the start side of the subprocess border
	 * @param bridgeOut
	 * 		the output ports on the end side of the subprocess border
	 */
	private void bridgeConnections(Map<OutputPort, InputPort> connectionMap, InputPorts bridgeIn,
	                               OutputPorts bridgeOut) {
		// the next free bridge port is the one after the already connected ones
		connectionMap.forEach((start, end) -> {
			// The next free bridge port is the count of ports already connected. With 2 connected,
			// index 2 is used on both sides, so the outer and inner ports of one bridge share a
			// position. This assumes ports fill from index 0 with no gaps.
			int bridgeIndex = bridgeIn.getNumberOfConnectedPorts();
			InputPort bridgeStart = bridgeIn.getPortByIndex(bridgeIndex);
			OutputPort bridgeEnd = bridgeOut.getPortByIndex(bridgeIndex);
			start.connectTo(bridgeStart);
			bridgeEnd.connectTo(end);
		});
	}
}
