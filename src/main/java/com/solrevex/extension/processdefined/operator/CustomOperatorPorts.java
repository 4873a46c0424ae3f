package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProcessTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Contains the logic for keeping the current input and output ports in sync with the state of
 * the included process.
 * <p>
 * It also contains the logic for collecting and managing meta data.
 *
 */
class CustomOperatorPorts {

	private final InputPortExtender inputExtender;
	private final OutputPortExtender outputExtender;
	/**
	 * Both counts start at 1, so the first check with any other count forces a port update.
	 */
	private int oldNumberOfInputs = 1;
	private int oldNumberOfOutputs = 1;
	private com.solrevex.Process cachedMetaDataProcess;
	private com.solrevex.Process cachedMetaDataSource;
	private List<MetaData> cachedMetaData;
	private final CustomOperator customOperator;

	/**
	 * Creates a new instance and registers the new input and output extenders
	 *
	 * @param customOperator
	 * 		the associated operator
	 */
	CustomOperatorPorts(CustomOperator customOperator) {
		this.customOperator = customOperator;
		this.inputExtender = createInputExtender(customOperator);
		this.outputExtender = createOutputExtender(customOperator);

	}

	/**
	 * @return the input extender
	 */
	InputPortExtender getInputExtender() {
		return inputExtender;
	}

	/**
	 * @return the output extender
	 */
	OutputPortExtender getOutputExtender() {
		return outputExtender;
	}

	/**
	 * Transforms the meta data at the input ports to meta data at the output ports.
	 * <p>
	 * Needs to be called in {@link Operator#transformMetaData()}
	 */
	void transform() {
		setCachedMetadataAndError();
		updateOutputPorts();
	}

	/**
	 * Fetches the meta data at all input ports and runs <b>only</b> the included process from a
	 * custom operator with those input meta data. This method does neither catch errors that
	 * occur during meta data transformation nor return the resulting meta data. It is used to
	 * collect all transformation errors during meta data transformation of CustomOperator.
	 *
	 * @param root
	 * 		the root operator to transform
	 */
	void transformMetaData(ProcessRootOperator root) {
		List<MetaData> inputMetaData = new ArrayList<>();
		for (InputPort port : getInputExtender().getManagedPorts()) {
			inputMetaData.add(port.getRawMetaData());
		}
		// The operator may change the list before it is handed to the inner root.
		inputMetaData = customOperator.modifyInputMetaDataList(inputMetaData);
		root.deliverInputMD(inputMetaData);
		root.transformMetaData();
		// Errors thrown during transformation are not caught, so the cache is replaced only on
		// success.
		cachedMetaData = root.getResultMetaData();
	}

	/**
	 * This method checks whether the meta data of the included process has been delivered to the
	 * output ports.
	 *
	 * @return <code>true</code> if there are no output ports or no output port is missing meta data
	 * that is available for it; <code>false</code> if there are output ports but no cached meta data
	 */
	boolean isMetaDataAtPorts() {
		List<OutputPort> managedPorts = outputExtender.getManagedPorts();
		if (managedPorts.size() == 0) {
			return true;
		}
		if (cachedMetaData == null || cachedMetaData.size() == 0) {
			return false;
		}
		for (int i = 0; i < managedPorts.size(); i++) {
			// A port counts as missing meta data only if the cached list has a non-null entry at
			// its index; ports past the end of the list are fine.
			if (managedPorts.get(i).getRawMetaData() == null && cachedMetaData.size() > i
					&& cachedMetaData.get(i) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the ports against the included process, reports recursive inclusions and otherwise
	 * transforms the input meta data with a copy of the included process.
	 */
	private void setCachedMetadataAndError() {
		// Loading errors are reported before any port check.
		CustomOperatorUtils.addLoadingErrors(customOperator);
		if (customOperator.getCachedProcess() != null) {
			ProcessRootOperator root = customOperator.getCachedProcess().getRootOperator();
			checkInputPorts(root);
			checkOutputPorts(root);
			// Check if any recursive call
			if ((customOperator.getCachedTemplate() == null || !customOperator.getCachedTemplate()
					.hasNoRecursion()) && doesProcessContainPossibleCircle(customOperator.asOperator(),
					customOperator.getCachedProcess())) {
				customOperator.asOperator()
						.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
								customOperator.asOperator().getPortOwner(), "included_process_recursive_call"));
				if (!customOperator.asOperator().getOutputPorts().getAllPorts().isEmpty()) {
					customOperator.asOperator().addError(
							new SimpleMetaDataError(ProcessSetupError.Severity.INFORMATION,
									customOperator.asOperator().getOutputPorts().getAllPorts().get(0),
									"included_process_recursiv_call"));
				}
				// Clear all outputs so downstream operators do not keep meta data from before the
				// recursion was found.
				for (OutputPort outputPort : customOperator.asOperator().getOutputPorts().getAllPorts()) {
					outputPort.deliverMD(null);
				}
				cachedMetaData = null;

			} else {
				// The meta data process is built once per included process and reused; parameters
				// are re-applied on every call below.
				if (cachedMetaDataProcess == null || cachedMetaDataSource != customOperator.getCachedProcess()) {
					cachedMetaDataProcess = getInnerProcessWithoutGUI();
					cachedMetaDataSource = customOperator.getCachedProcess();
				}
				com.solrevex.Process metaDataProcess = cachedMetaDataProcess;
				customOperator.preprocessProcess(metaDataProcess);
				if (customOperator.getCachedTemplate() != null) {
					setChangedParametersSafe(metaDataProcess);
				}
				ProcessTools.setParentProcess(metaDataProcess, customOperator.asOperator().getProcess());
				transformMetaData(metaDataProcess.getRootOperator());
			}
		} else {
			// Without an included process the minimum drops to 0, so the extenders rebuild ports
			// from connections alone.
			getInputExtender().ensureMinimumNumberOfPorts(0);
			getOutputExtender().ensureMinimumNumberOfPorts(0);
		}
	}

	/**
	 * Creates the process used for meta data transformation, with the macros of the cached process
	 * and the parameters of the custom operator.
	 *
	 * @return the created process, or {@code null} if there is no cached process
	 */
	private com.solrevex.Process getInnerProcessWithoutGUI() {
		if (customOperator.getCachedProcess() == null) {
			return null;
		}
		com.solrevex.Process process = customOperator.getProcessForMetaData();
		process.getContext().setMacros(customOperator.getCachedProcess().getContext().getMacros());
		if (customOperator.getCachedTemplate() != null) {
			CustomOperatorUtils.setParametersSafe(process, customOperator);
		}
		return process;
	}

	/**
	 * Delivers each resulting {@link MetaData} element in the {@link #cachedMetaData} list to the
	 * corresponding output port and passes remaining elements on to the operator.
	 */
	private void updateOutputPorts() {
		if (cachedMetaData != null) {
			Iterator<MetaData> resultIterator = cachedMetaData.iterator();
			Iterator<OutputPort> outputIterator = getOutputExtender().getManagedPorts().iterator();
			// Results are paired with ports by position; unmatched ports keep what they had and
			// surplus results go to the operator.
			while (resultIterator.hasNext() && outputIterator.hasNext()) {
				outputIterator.next().deliverMD(resultIterator.next());
			}
			customOperator.handleAdditionalMetaDataOutput(resultIterator);
		}

		if (customOperator.getCachedError() != null) {
			customOperator.asOperator().addError(customOperator.getCachedError());
		}
	}

	/**
	 * This method adds new output ports to the operator in the case that more ports are needed by the
	 * inner process. If some output ports are not needed by the inner process anymore some error is
	 * registered that can be displayed in the GUI to inform the user about this.
	 *
	 * @param root
	 * 		the root operator to check
	 */
	private void checkOutputPorts(ProcessRootOperator root) {
		int delivers = root.getSubprocess(0).getInnerSinks().getNumberOfConnectedPorts();
		// Re-run the extender when ports are too few or the connected sink count changed since the
		// last check; the minimum of 0 lets the extender also shrink.
		if (getOutputExtender().getManagedPorts().size() < delivers || delivers != oldNumberOfOutputs) {
			getOutputExtender().ensureMinimumNumberOfPorts(0);
			oldNumberOfOutputs = delivers;
		}
		List<OutputPort> managedOutput = getOutputExtender().getManagedPorts();
		if (managedOutput.size() >= delivers) {
			// Only surplus ports beyond the delivered count that are still connected get a
			// warning; free surplus ports are silent.
			for (int i = managedOutput.size() - 1; i >= delivers; i--) {
				if (managedOutput.get(i).isConnected()) {
					customOperator.asOperator()
							.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, managedOutput.get(i),
									"included_process_input_unused"));
				}
			}

		}
	}

	/**
	 * This method adds new input ports to the operator in the case that more ports are needed by
	 * the inner process. If some input ports are not needed by the inner process anymore some
	 * error is registered that can be displayed in the GUI to inform the user about this.
	 *
	 * @param root
	 * 		the root operator to check
	 */
	private void checkInputPorts(ProcessRootOperator root) {
		int requires = root.getSubprocess(0).getInnerSources().getNumberOfConnectedPorts();
		if (getInputExtender().getManagedPorts().size() < requires || requires != oldNumberOfInputs) {
			getInputExtender().ensureMinimumNumberOfPorts(0);
			oldNumberOfInputs = requires;
		}
		List<InputPort> managedInput = getInputExtender().getManagedPorts();
		for (int i = managedInput.size() - 1; i >= requires; i--) {
			if (managedInput.get(i).isConnected()) {
				customOperator.asOperator()
						.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, managedInput.get(i),
								"included_process_input_unused"));
			}


		}
	}

	private void setChangedParametersSafe(com.solrevex.Process cachedMetaDataProcess) {
		for (CustomParameterInfo parameterInfo : customOperator.getCachedTemplate().getParameters()) {
			String value = null;
			try {
				value = customOperator.asOperator().getParameter(parameterInfo.getAlias());
			} catch (UndefinedParameterError undefinedParameterError) {
				// An undefined parameter on this operator is passed on as an empty string.
				value = "";
			}
			Operator operator = cachedMetaDataProcess.getOperator(parameterInfo.getOperator());
			// Only changed values are written, so an unchanged parameter is not set again on every
			// transformation.
			if (operator != null && notAlreadySet(parameterInfo, value, operator)) {
				operator.setParameter(parameterInfo.getParameter(), value);
			}
		}
	}

	private static boolean notAlreadySet(CustomParameterInfo parameterInfo, String value, Operator operator) {
		try {
			return !Objects.equals(value, operator.getParameter(parameterInfo.getParameter()));
		} catch (UndefinedParameterError undefinedParameterError) {
			// An undefined parameter on the inner operator always gets the value.
			return true;
		}
	}

	private static boolean doesProcessContainPossibleCircle(Operator operator, com.solrevex.Process cachedProcess) {
		Set<String> dependencySet = new HashSet<>();
		// Seed the set with this operator's own key, so an inner operator of the same key counts
		// as a circle.
		dependencySet.add(operator.getOperatorDescription().getKey());
		return containsCircle(dependencySet, cachedProcess);
	}

	private static boolean containsCircle(Set<String> dependencySet, com.solrevex.Process cachedProcess) {
		for (Operator op : cachedProcess.getAllOperators()) {
			if (op instanceof CustomOperator) {
				try {
					com.solrevex.Process embeddedProcess = CustomOperatorUtils.loadIncludedProcess(
							(CustomOperator) op);
					String embeddedName = op.getOperatorDescription().getKey();
					if (dependencySet.contains(embeddedName)) {
						return true;
					}
					// Keys are never removed after a branch returns, so a key reached twice
					// through different branches also counts as a circle; the result is a possible
					// circle, not a proven one.
					dependencySet.add(embeddedName);
					boolean containsCircle = containsCircle(dependencySet, embeddedProcess);
					if (containsCircle) {
						return true;
					}

				} catch (IOException e) {
					// skip operators whose included process cannot be loaded
				}
			}
		}
		return false;
	}

	/**
	 * This method creates a port extender that adds and removes input ports on demand according to
	 * the inner process.
	 *
	 * @return the created extender
	 */
	private static InputPortExtender createInputExtender(CustomOperator customOperator) {
		return new InputPortExtender("input", customOperator.asOperator().getInputPorts()) {
			// Guards against re-entry while this method itself creates, deletes or renames ports.
			private boolean inWork = false;

			protected void updatePorts() {
				if (!inWork) {
					inWork = true;
					int innerSources = getInnerSources();
					// Never go below the extender's minimum number of ports.
					if (minNumber > innerSources) {
						innerSources = minNumber;
					}
					if (managedPorts.size() >= innerSources) {
						// remove surplus ports
						List<InputPort> markedForDelete = new ArrayList<>();
						// Walk back from the last port and stop at the first connected or locked
						// one, so only trailing free ports are deleted; e.g. five ports, two
						// needed, fourth port connected: only the fifth is removed.
						for (int i = managedPorts.size() - 1; i >= innerSources; i--) {
							InputPort port = managedPorts.get(i);
							if (port.isConnected() || port.isLocked()) {
								break;
							} else {
								markedForDelete.add(port);
							}
						}
						for (InputPort inputPort : markedForDelete) {
							managedPorts.remove(inputPort);
							this.deletePort(inputPort);
						}

					} else {
						int numbOfPorts = managedPorts.size();
						// add missing ports
						do {
							managedPorts.add(createPort());
						} while (++numbOfPorts < innerSources);
					}
					fixNames();
					inWork = false;
				}
			}

			@Override
			protected void fixNames() {
				CustomOperatorTemplate innerTemplate = customOperator.getCachedTemplate();
				if (innerTemplate == null || innerTemplate.getInputPortNames().isEmpty()) {
					super.fixNames();
				} else {
					// Rename every port to a temporary name first, so giving a template name to
					// one port cannot clash with a name another port still holds; e.g. swapping
					// "a" and "b" between two ports would otherwise collide.
					int runningId = 0;
					for (InputPort port : managedPorts) {
						runningId++;
						getPorts().renamePort(port, getNamePrefix() + "_tmp_" + runningId);
					}
					List<String> inputPortNames = innerTemplate.getInputPortNames();
					runningId = 0;
					for (InputPort port : managedPorts) {
						if (runningId < inputPortNames.size()) {
							getPorts().renamePort(port, inputPortNames.get(runningId));
							runningId++;
							continue;
						} else {
							// Ports beyond the template names get the prefix plus their 1-based
							// position; e.g. two names and a third port gives "input3".
							runningId++;
							getPorts().renamePort(port, getNamePrefix() + runningId);
						}
					}
				}
			}

			@Override
			public void start() {// remove all managed ports after starting
				// Drop the ports created on start; from here on ports only come from updatePorts.
				super.start();
				for (InputPort port : new ArrayList<>(getManagedPorts())) {
					managedPorts.remove(port);
					deletePort(port);
				}
			}


			private int getInnerSources() {
				CustomOperatorTemplate innerTemplate = customOperator.getCachedTemplate();
				if (innerTemplate == null) {
					// Without a template, keep ports up to the last connected one.
					return getDefaultNumberOfPorts(managedPorts);
				}
				int inputPorts = innerTemplate.getInputPorts();
				// A negative count means the template does not fix it, so it is derived from the
				// inner process.
				if (inputPorts >= 0) {
					return inputPorts;
				}
				com.solrevex.Process innerProcess = customOperator.getCachedProcess();
				int innerSources =
						innerProcess == null ? getDefaultNumberOfPorts(managedPorts) :
								innerProcess.getRootOperator().getSubprocess(0).getInnerSources()
										.getNumberOfConnectedPorts();
				return customOperator.updateOptimalNumberOfPorts(innerSources, innerProcess, true);

			}
		};
	}

	/**
	 * This method creates a port extender that adds and removes output ports on demand according to
	 * the inner process.
	 *
	 * @return the created extender
	 */
	private static OutputPortExtender createOutputExtender(CustomOperator customOperator) {
		return new OutputPortExtender("result", customOperator.asOperator().getOutputPorts()) {
			private boolean inWork = false;

			protected void updatePorts() {
				if (!inWork) {
					inWork = true;
					int innerSinks = getInnerSinks();
					if (minNumber > innerSinks) {
						innerSinks = minNumber;
					}
					if (managedPorts.size() >= innerSinks) {
						// remove surplus ports
						List<OutputPort> markedForDelete = new ArrayList<>();
						for (int i = managedPorts.size() - 1; i >= innerSinks; i--) {
							OutputPort port = managedPorts.get(i);
							if (port.isConnected() || port.isLocked()) {
								break;
							} else {
								markedForDelete.add(port);
							}
						}
						for (OutputPort inputPort : markedForDelete) {
							managedPorts.remove(inputPort);
							this.deletePort(inputPort);
						}

					} else {
						int numbOfPorts = managedPorts.size();
						// add missing ports
						do {
							managedPorts.add(createPort());
						} while (++numbOfPorts < innerSinks);
					}
					fixNames();
					inWork = false;
				}
			}

			@Override
			protected void fixNames() {
				CustomOperatorTemplate innerTemplate = customOperator.getCachedTemplate();
				if (innerTemplate == null || innerTemplate.getOutputPortNames().isEmpty()) {
					super.fixNames();
				} else {
					int runningId = 0;
					for (OutputPort port : managedPorts) {
						runningId++;
						getPorts().renamePort(port, getNamePrefix() + "_tmp_" + runningId);
					}
					List<String> outputPortNames = innerTemplate.getOutputPortNames();
					runningId = 0;
					for (OutputPort port : managedPorts) {
						if (runningId < outputPortNames.size()) {
							getPorts().renamePort(port, outputPortNames.get(runningId));
							runningId++;
							continue;
						} else {
							runningId++;
							getPorts().renamePort(port, getNamePrefix() + runningId);
						}
					}
				}
			}

			@Override
			public void start() {// remove all managed ports after starting
				super.start();
				for (OutputPort port : new ArrayList<>(getManagedPorts())) {
					managedPorts.remove(port);
					deletePort(port);
				}
			}


			private int getInnerSinks() {
				CustomOperatorTemplate innerTemplate = customOperator.getCachedTemplate();
				if (innerTemplate == null) {
					return getDefaultNumberOfPorts(managedPorts);
				}
				int outputPorts = innerTemplate.getOutputPorts();
				if (outputPorts >= 0) {
					return outputPorts;
				}
				com.solrevex.Process innerProcess = customOperator.getCachedProcess();
				int innerSinks =
						innerProcess == null ? getDefaultNumberOfPorts(managedPorts) :
								innerProcess.getRootOperator().getSubprocess(0).getInnerSinks()
										.getNumberOfConnectedPorts();
				return customOperator.updateOptimalNumberOfPorts(innerSinks, innerProcess, false);
			}

		};
	}

	/**
	 * Index after the last connected port; e.g. connected, free, connected, free gives 3; none
	 * connected gives 0.
	 */
	private static int getDefaultNumberOfPorts(List<? extends Port> managedPorts) {
		int defaultNumberOfPorts = 0;
		for (int i = managedPorts.size() - 1; i >= 0; i--) {
			if (managedPorts.get(i).isConnected()) {
				defaultNumberOfPorts = i + 1;
				break;
			}
		}
		return defaultNumberOfPorts;
	}

}
