package com.solrevex.extension.processdefined.operator;

import com.solrevex.Process;
import com.solrevex.ProcessStateListener;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.OperatorParameterPair;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperStringCategory;
import com.solrevex.gui.MetaDataUpdateQueue;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserData;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.ProcessExecutionOperatorExceptionError;
import com.solrevex.operator.error.ProcessExecutionUserErrorError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeProcessLocation;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Observable;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXException;

/**
 * This is a super class of a SolreVex operator which is defined by some parameters which are
 * included in the resource of the operator.
 *
 */
public class ProcessDefinedOperator extends Operator {

	/**
	 * Action id of the {@link com.solrevex.gui.tools.ProgressThread ProgressThread} that transforms
	 * the meta data in the background.
	 */
	private static final String TRANSFORMER_THREAD_KEY = "ProcessDefinedOperator.transform_metadata";

	private static final String MESSAGE_PROCESS_LOADING_FAILED = "cannot_load_included_process";

	private final InputPortExtender inputExtender = new InputPortExtender("input", getInputPorts()) {

		/**
		 * Guards against re-entrant port updates.
		 */
		private boolean inWork = false;

		/**
		 * Adjusts the number of input ports to the number of connected inner sources of the included
		 * process, or to the last connected port if no process is loaded.
		 */
		@Override
		protected void updatePorts() {
			// Creating or deleting a port can trigger updatePorts again, so the flag makes nested
			// calls do nothing until this pass has finished.
			if (!inWork) {
				inWork = true;
				Process innerProcess = cachedProcess;
				// Without a loaded process the count keeps every port up to the last connected
				// one. It never drops below minNumber.
				int innerSources = innerProcess == null ? getDefaultNumberOfPorts(managedPorts)
						: innerProcess.getRootOperator().getSubprocess(0).getInnerSources().getNumberOfConnectedPorts();
				if (minNumber > innerSources) {
					innerSources = minNumber;
				}
				if (managedPorts.size() >= innerSources) {
					List<InputPort> markedForDelete = new ArrayList<InputPort>();
					// Ports are removed only from the end, and the scan stops at the first
					// connected or locked port. With 5 managed ports and 2 needed, if index 3 is
					// connected then only index 4 is removed and index 2 stays.
					for (int i = managedPorts.size() - 1; i >= innerSources; i--) {
						InputPort port = managedPorts.get(i);
						if (!port.isConnected() && !port.isLocked()) {
							markedForDelete.add(port);
						} else {
							break;
						}
					}
					for (InputPort inputPort : markedForDelete) {
						managedPorts.remove(inputPort);
						deletePort(inputPort);
					}
				} else {
					int numbOfPorts = managedPorts.size();
					// This branch runs only when more ports are needed, so at least one port is
					// always added. From 1 port with 3 needed, ports at indices 1 and 2 are
					// created.
					do {
						managedPorts.add(createPort());
					} while (++numbOfPorts < innerSources);
				}
				fixNames();
				inWork = false;
			}
		}

		/**
		 * Removes all managed ports after starting.
		 */
		@Override
		public void start() {
			super.start();
			// All ports created by super.start are dropped, so the operator starts with no input
			// ports until updatePorts sizes them. The list is copied because managedPorts is
			// changed inside the loop.
			for (InputPort port : new ArrayList<>(getManagedPorts())) {
				managedPorts.remove(port);
				deletePort(port);
			}
		}
	};

	private final OutputPortExtender outputExtender = new OutputPortExtender("result", getOutputPorts()) {

		private boolean inWork = false;

		/**
		 * Adjusts the number of output ports to the number of connected inner sinks of the included
		 * process, or to the last connected port if no process is loaded.
		 */
		@Override
		protected void updatePorts() {
			if (!inWork) {
				inWork = true;
				Process innerProcess = cachedProcess;
				int innerSinks = innerProcess == null ? getDefaultNumberOfPorts(managedPorts)
						: innerProcess.getRootOperator().getSubprocess(0).getInnerSinks().getNumberOfConnectedPorts();
				if (minNumber > innerSinks) {
					innerSinks = minNumber;
				}
				if (managedPorts.size() >= innerSinks) {
					List<OutputPort> markedForDelete = new ArrayList<OutputPort>();
					for (int i = managedPorts.size() - 1; i >= innerSinks; i--) {
						OutputPort port = managedPorts.get(i);
						if (!port.isConnected() && !port.isLocked()) {
							markedForDelete.add(port);
						} else {
							break;
						}
					}
					for (OutputPort outputPort : markedForDelete) {
						managedPorts.remove(outputPort);
						deletePort(outputPort);
					}
				} else {
					int numbOfPorts = managedPorts.size();
					do {
						managedPorts.add(createPort());
					} while (++numbOfPorts < innerSinks);
				}
				fixNames();
				inWork = false;
			}
		}

		/**
		 * Removes all managed ports after starting.
		 */
		@Override
		public void start() {
			super.start();
			for (OutputPort port : new ArrayList<>(getManagedPorts())) {
				managedPorts.remove(port);
				deletePort(port);
			}
		}
	};

	/**
	 * the embedded process loaded from the template
	 */
	private Process cachedProcess;
	private CustomOperatorTemplate template;

	private int oldNumberOfInputs = 1;
	private int oldNumberOfOutputs = 1;

	private final String resourcePath;
	private final Plugin plugin;

	private boolean cacheDirty = true;
	private ProcessSetupError cachedError = null;
	private AtomicBoolean transformationScheduled = new AtomicBoolean();
	private List<MetaData> cachedMetaData;

	/**
	 * Constructor
	 *
	 * @param description
	 *            must be of type {@link CustomOperatorDescription}
	 * @throws IllegalArgumentException
	 *             if the description is not of the right type
	 */
	public ProcessDefinedOperator(OperatorDescription description) {
		super(description);
		if (!(description instanceof CustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		this.resourcePath = ((CustomOperatorDescription) description).getResourcePath();

		this.plugin = description.getProvider();

		inputExtender.start();
		outputExtender.start();
		ProgressThread mdTransformationThread = createTransformationProgressThread();
		getTransformer().addRule(() -> {
			if (!isDirty()) {
				return;
			}
			// With no managed input ports there is no input meta data to wait for, so the
			// transformation runs in the background. Otherwise it runs synchronously from the
			// current input meta data.
			if (inputExtender.getManagedPorts().isEmpty()) {
				// no input ports -> transform meta data in the background
				if (cacheDirty) {
					if (cachedProcess == null) { // process not loaded, set 0 ports
						inputExtender.ensureMinimumNumberOfPorts(0);
						outputExtender.ensureMinimumNumberOfPorts(0);
					}
					// Output ports get no meta data until the background run finishes, instead of
					// keeping stale results.
					cachedMetaData = new ArrayList<>(); // removes old MD while waiting for transformation
					mdTransformationThread.start();
				}
				updateOutputPorts();
			} else { // transform meta data directly
				setCachedMetadataAndError();
				updateOutputPorts();
			}
		});
		// This observer is registered first, so the cache is marked dirty before other observers
		// react to the change.
		getParameters().addObserverAsFirst((Observable<String> observable, String key) -> {
			cacheDirty = true;
			// A parameter change marks the cache dirty and cancels a pending background
			// transformation. The compare-and-set makes the cancel happen only while a
			// transformation is actually scheduled.
			if (transformationScheduled.compareAndSet(true, false)) {
				// meta data transformation should not be scheduled
				mdTransformationThread.cancel();
			}
		}, false);
	}

	/**
	 * The thread that will update output port meta data if the isDirty return true.
	 *
	 */
	private ProgressThread createTransformationProgressThread() {
		ProgressThread progressThread = new ProgressThread(TRANSFORMER_THREAD_KEY, false, getName()) {

			@Override
			public void start() {
				// The compare-and-set lets only one transformation be scheduled at a time. Further
				// start calls are ignored until run clears the flag or a parameter change cancels
				// the thread.
				if (transformationScheduled.compareAndSet(false, true)) {
					MetaDataUpdateQueue.registerMDGeneration(getProcess(), this);
					super.start();
				}
			}

			@Override
			public void run() {
				// The order matters. Results are computed before the cache is marked clean, and
				// the flag is released last so no second run can start while ports are still being
				// updated.
				setCachedMetadataAndError();
				cacheDirty = false;
				updateOutputPorts();
				transformationScheduled.set(false);
			}
		};
		progressThread.setDependencyPopups(false);
		progressThread.setIndeterminate(true);
		return progressThread;
	}

	/**
	 * Checks whether the embedded process allows meta data transformation or is not working and then
	 * sets cached meta data and errors to the operator.
	 */
	private void setCachedMetadataAndError() {
		// This must come first, because it may set cachedProcess, which the branch below depends
		// on.
		addLoadingErrors();
		if (cachedProcess != null) { // process loaded successfully
			// check whether embedded process contains indirect recursive (meta data transformation breaking) calls
			if (doesProcessContainPossibleCircle(this, cachedProcess)) {
				// add error to indicate broken dependency
				Iterator<OutputPort> outputIterator = getOutputPorts().getAllPorts().iterator();
				// set result meta data to null, indicates broken dependency
				OutputPort port = outputIterator.next();
				addError(new SimpleMetaDataError(ProcessSetupError.Severity.INFORMATION, port, "included_process_recursiv_call"));
				while (outputIterator.hasNext()) {
					outputIterator.next().deliverMD(null);
				}
				return;
			}
			ProcessRootOperator root = cachedProcess.getRootOperator();
			checkInputPorts(root);
			checkOutputPorts(root);
			// Meta data is transformed on the process from getInnerProcess, which has this
			// operator's current parameter values applied. Undefined values are passed as empty
			// strings.
			Process process = getInnerProcess();
			transformMetaData(process.getRootOperator());
		} else { // no process, remove all ports
			inputExtender.ensureMinimumNumberOfPorts(0);
			outputExtender.ensureMinimumNumberOfPorts(0);
		}
	}

	/**
	 * Sets the output meta data of this operator
	 */
	private void updateOutputPorts() {
		// Meta data is delivered by position. Surplus meta data is dropped, and surplus ports keep
		// what they had. cachedMetaData must be set before this is called.
		Iterator<MetaData> resultIterator = cachedMetaData.iterator();
		Iterator<OutputPort> outputIterator = getOutputPorts().getAllPorts().iterator();
		while (resultIterator.hasNext() && outputIterator.hasNext()) {
			outputIterator.next().deliverMD(resultIterator.next());
		}
		if (cachedError != null) {
			addError(cachedError);
		}
	}

	/**
	 * Checks for possible circular dependencies through multiple {@link ProcessDefinedOperator
	 * ProcessDefinedOperators}.
	 *
	 * @param operator
	 * 		the {@link ProcessDefinedOperator} to check for circular dependencies
	 * @param process
	 * 		the {@link Process} to analyse
	 * @return {@code true} if a circular dependency through multiple {@link ProcessDefinedOperator ProcessDefinedOperators}
	 * is possible or unclear
	 */
	private static boolean doesProcessContainPossibleCircle(Operator operator, Process process) {
		Set<String> dependencySet = new HashSet<>();
		dependencySet.add(operator.getOperatorDescription().getKey());
		return containsCircle(dependencySet, process);
	}

	/**
	 * Recursive method to check for possible circular dependencies. Already visited dependencies are contained in the
	 * provided {@code dependencySet}.
	 *
	 * @param dependencySet
	 * 		the operator description keys of the ProcessDefinedOperators that lead to this {@code process}
	 * @param process
	 * 		the current sub {@link Process} that is currently analysed
	 * @return {@code true} if a circular dependency through multiple {@link ProcessDefinedOperator ProcessDefinedOperators}
	 * is possible or unclear
	 */
	private static boolean containsCircle(Set<String> dependencySet, Process process) {
		for (Operator op : process.getAllOperators()) {
			if (op instanceof ProcessDefinedOperator) {
				try {
					// The nested process is loaded before its key is checked. An operator whose
					// process fails to load is skipped by the catch below.
					Process embeddedProcess = ((ProcessDefinedOperator) op).loadIncludedProcess();
					String embeddedName = op.getOperatorDescription().getKey();
					if (dependencySet.contains(embeddedName)) {
						// process contains cycle
						return true;
					}
					// The set holds the keys along the current chain of nested operators. One key
					// repeating means a cycle.
					Set<String> chain = new HashSet<>(dependencySet);
					chain.add(embeddedName);

					if (containsCircle(chain, embeddedProcess)) {
						return true;
					}
				} catch (IOException e) {
					// processes that cannot be loaded are ignored
				}
			}
		}

		return false;
	}

	/**
	 * Sends meta data to the embedded process which then the meta data transformation will be
	 * performed.
	 *
	 * @param root
	 * 		the root operator of the {@link Process}
	 */
	private void transformMetaData(ProcessRootOperator root) {
		List<MetaData> inputMetaData = new ArrayList<>();

		for (InputPort port : inputExtender.getManagedPorts()) {
			inputMetaData.add(port.getMetaData());
		}
		// Input meta data follows the order of the managed input ports, which matches the inner
		// sources by index.
		root.deliverInputMD(inputMetaData);
		root.transformMetaData();
		this.cachedMetaData = root.getResultMetaData();
	}

	/**
	 * Checks whether the number of output ports is consistent with the included process.
	 */
	private void checkOutputPorts(ProcessRootOperator root) {
		int delivers = root.getSubprocess(0).getInnerSinks().getNumberOfConnectedPorts();
		// The ports are reset when the number of connected inner sinks changes, or when there are
		// too few ports. oldNumberOfOutputs starts at 1, so a template with 3 sinks resets on the
		// first check.
		if (outputExtender.getManagedPorts().size() < delivers || delivers != oldNumberOfOutputs) {
			outputExtender.ensureMinimumNumberOfPorts(0);
			oldNumberOfOutputs = delivers;
		}
		List<OutputPort> managedOutput = outputExtender.getManagedPorts();
		if (managedOutput.size() >= delivers) {
			// Ports beyond the number of connected inner sinks get no result, so a connection on
			// them gets a warning.
			for (int i = managedOutput.size() - 1; i >= delivers; i--) {
				if (managedOutput.get(i).isConnected()) {
					addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, managedOutput.get(i), "included_process_input_unused"));
				}
			}
		}
	}

	/**
	 * Checks whether the input ports are connected and consistent with the included process.
	 */
	private void checkInputPorts(ProcessRootOperator root) {
		int requires = root.getSubprocess(0).getInnerSources().getNumberOfConnectedPorts();
		// This works like checkOutputPorts, but is driven by the connected inner sources of the
		// embedded root.
		if (inputExtender.getManagedPorts().size() < requires || requires != oldNumberOfInputs) {
			inputExtender.ensureMinimumNumberOfPorts(0);
			oldNumberOfInputs = requires;
		}
		List<InputPort> managedInput = inputExtender.getManagedPorts();
		for (int i = managedInput.size() - 1; i >= requires; i--) {
			if (managedInput.get(i).isConnected()) {
				addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, managedInput.get(i), "included_process_input_unused"));
			}
		}
	}

	/**
	 * Adds errors to the operator (e. g. custom operator template or included process could not be
	 * loaded).
	 */
	private void addLoadingErrors() {
		// Each load is retried only while its field is still null. Failures go into cachedError so
		// that later checks and meta data updates report them again.
		if (template == null) {
			try {
				loadTemplate();
			} catch (Exception e) {
				cachedError = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "cannot_load_custom_operator", e.getMessage());
				addError(cachedError);
			}
		}
		if (cachedProcess == null) {
			try {
				cachedProcess = loadIncludedProcess();
			} catch (Exception e) {
				cachedError = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), MESSAGE_PROCESS_LOADING_FAILED, e.getMessage());
				addError(cachedError);
			}
		}
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// The load is retried if it has not succeeded yet. Otherwise any error already stored is
		// reported again.
		if (cachedProcess == null) {
			try {
				cachedProcess = loadIncludedProcess();
			} catch (Exception e) {
				cachedError = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), MESSAGE_PROCESS_LOADING_FAILED, e.getMessage());
				addError(cachedError);
			}
		} else if (cachedError != null) {
			addError(cachedError);
		}
	}

	@Override
	public void doWork() throws OperatorException {
		Process embeddedProcess;
		try {
			embeddedProcess = loadIncludedProcess();

			// This is done only when the operator is part of a process. Flow listeners, the IO
			// object cache and the concurrency context are shared, and the nesting depth grows by
			// one.
			if (getProcess() != null) {
				getProcess().copyProcessFlowListenersToOtherProcess(embeddedProcess);
				embeddedProcess.setIOObjectCache(getProcess().getIOObjectCache());
				UserData<Object> concurrencyContext = getProcess().getRootOperator()
						.getUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext");
				embeddedProcess.getRootOperator().setUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext", concurrencyContext);
				embeddedProcess.setDepth(getProcess().getDepth() + 1);
				int maxDepth = getMaxDepth();
				// With the default limit of 100, an outer depth of 99 gives 100, which is allowed.
				// An outer depth of 100 gives 101 and fails with error 969.
				if (embeddedProcess.getDepth() > maxDepth) {
					throw new UserError(this, 969, maxDepth);
				}
			}
		} catch (IOException e) {
			throw new UserError(this, e, "process_defined_operator.loading_error", resourcePath, e.getMessage());
		}
		// stopping, pausing or resuming the outer process is passed on to the embedded process
		ProcessStateListener processStopListener = addStopListener(getProcess(), embeddedProcess);

		// set parameters to included process
		try {
			setParameters(embeddedProcess);
		} catch (UndefinedParameterError e) {
			if (getProcess() != null) {
				getProcess().removeProcessStateListener(processStopListener);
			}
			throw e;
		}
		IOContainer result = null;
		try {
			// This keeps null results in the list, so result positions are not shifted against the
			// output ports.
			embeddedProcess.setOmitNullResults(false);
			IOContainer input = new IOContainer();

			// Input ports are walked from the last one to the first, adding each port's data to
			// the container in turn.
			ListIterator<InputPort> inputs = getInputPorts().getAllPorts()
					.listIterator(getInputPorts().getNumberOfPorts());
			while (inputs.hasPrevious()) {
				input = input.append(inputs.previous().getDataOrNull(IOObject.class));
			}
			// run complete embedded process
			result = embeddedProcess.run(input, -1, Collections.emptyMap(), false);
			Iterator<IOObject> results = result.asList().iterator();
			Iterator<OutputPort> outputs = getOutputPorts().getAllPorts().iterator();

			// Results are mapped to output ports by position. Surplus results are dropped, and
			// surplus ports receive nothing. Each result is marked with this operator's name as
			// its source.
			while (results.hasNext() && outputs.hasNext()) {
				IOObject nextResult = results.next();
				if (nextResult != null) {
					nextResult.setSource(getName());
				}
				outputs.next().deliver(nextResult);
			}
		} catch (UserError e) {
			// The errors are wrapped so they are reported against this operator rather than an
			// inner one.
			throw new ProcessExecutionUserErrorError(this, e);
		} catch (OperatorException e) {
			throw new ProcessExecutionOperatorExceptionError(this, e);
		} finally {
			if (getProcess() != null) {
				getProcess().removeProcessStateListener(processStopListener);
			}
		}
	}

	/**
	 * This method adds a {@link ProcessStateListener} to the process. If the process stops, pauses or
	 * resumes, the embedded process does the same.
	 *
	 * @return returns the listener to be able to remove the listener
	 */
	private static ProcessStateListener addStopListener(Process process, Process embeddedProcess) {
		// The listener only forwards stop, pause and resume. Starting the outer process does not
		// touch the embedded one.
		ProcessStateListener processStopListener = new ProcessStateListener() {

			@Override
			public void stopped(Process process) {
				if (embeddedProcess != null) {
					embeddedProcess.stop();
				}
			}

			@Override
			public void started(Process process) {

			}

			@Override
			public void paused(Process process) {
				if (embeddedProcess != null) {
					embeddedProcess.pause();
				}
			}

			@Override
			public void resumed(Process process) {
				if (embeddedProcess != null) {
					embeddedProcess.resume();
				}
			}
		};
		if (process != null) {
			process.addProcessStateListener(processStopListener);
		}
		return processStopListener;
	}

	/**
	 * Gets the max depth for process executions from the {@link ParameterService}. If the value
	 * cannot be parsed, 100 will be returned.
	 *
	 * @return the current max depth for process executions
	 */
	private int getMaxDepth() {
		// 100 is also returned when the setting holds something that is not an integer.
		int maxDepth = 100;
		try {
			maxDepth = Integer.parseInt(
					ParameterService.getParameterValue("solrevex.general.max_process_execution_nesting_depth"));
		} catch (NumberFormatException nfe) {
			// then we return 100
		}
		return maxDepth;
	}

	/**
	 * maps the parameter values to the included process
	 */
	private void setParameters(Process process) throws UndefinedParameterError {
		for (OperatorParameterPair parameterPair : template.getParameters()) {
			String value = getParameter(parameterPair.getAlias());
			// Template entries whose operator name is not found in the process are skipped.
			Operator operator = process.getOperator(parameterPair.getOperator());
			if (operator != null) {
				operator.setParameter(parameterPair.getParameter(), value);
			}
		}
	}

	/**
	 * maps the parameter values to the included process, undefined values become empty
	 */
	private void setParametersSafe(Process process) {
		// This is used for design-time copies. An undefined alias becomes an empty string instead
		// of an error.
		for (OperatorParameterPair parameterPair : template.getParameters()) {
			String value = null;
			try {
				value = getParameter(parameterPair.getAlias());
			} catch (UndefinedParameterError undefinedParameterError) {
				value = "";
			}
			Operator operator = process.getOperator(parameterPair.getOperator());
			if (operator != null) {
				operator.setParameter(parameterPair.getParameter(), value);
			}
		}
	}

	/**
	 * Loads the custom operator template of this operator. Does nothing if the resourcePath is
	 * {@code null}.
	 *
	 * @throws IOException
	 * 		if the resource cannot be read or the loaded XML document is invalid
	 * @see #resourcePath
	 */
	private void loadTemplate() throws IOException {
		// A null resourcePath leaves template unchanged.
		if (resourcePath != null) {
			InputStream resourceInputStream = ProcessDefinedOperators.getResourceStream(resourcePath, plugin);
			try {
				this.template = new CustomOperatorTemplate(resourceInputStream);
			} catch (SAXException e) {
				throw new IOException("Cannot parse defining xml': " + e, e);
			}
		}
	}

	/**
	 * Loads the embedded {@link Process} of this operator.
	 *
	 * @return the loaded {@link Process}, which is also stored in {@link #cachedProcess}
	 * @throws IOException
	 * 		if the template or the process cannot be loaded or parsed
	 * @see #cachedProcess
	 */
	private Process loadIncludedProcess() throws IOException {
		// Once loaded, the same instance is returned on every call. It is never reloaded while
		// cachedProcess is set.
		if (cachedProcess != null) {
			return cachedProcess;
		}

		Process process;
		if (template == null) {
			loadTemplate();
		}

		try {
			process = template.getProcess();
			for (Operator op : process.getRootOperator().getAllInnerOperators()) {
				// A DummyOperator in the template marks an inner operator that could not be
				// constructed. The error offers a quick fix that opens the defining process after
				// confirmation.
				if (op instanceof DummyOperator) {
					AbstractQuickFix quickFix = new AbstractQuickFix(1, true, "open_defining_process") {

						@Override
						public void apply() {
							int confirmation = SwingTools.showConfirmDialog("custom_operator_extension.open_process", 0);
							// 0 is the value returned when the confirmation dialog is accepted.
							if (confirmation == 0) {
								openProcess();
							}
						}
					};
					SimpleProcessSetupError error = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							getPortOwner(), Collections.singletonList(quickFix),
							MESSAGE_PROCESS_LOADING_FAILED,
							"Failed to construct operator, required extension not installed?");
					cachedError = error;
					addError(error);
				}
				// remove breakpoints after and before the operator
				op.setBreakpoint(1, false);
				op.setBreakpoint(0, false);
			}
			ProcessTools.setProcessOrigin(process);
		} catch (IOException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), MESSAGE_PROCESS_LOADING_FAILED, e.getMessage()));
			throw e;
		} catch (XMLException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), MESSAGE_PROCESS_LOADING_FAILED, e.getMessage()));
			throw new IOException("Cannot parse the defining process: " + e.getMessage(), e);
		}
		// The process is cached only after the whole loop has run without an exception. A failed
		// load leaves cachedProcess null so the load is retried later.
		cachedProcess = process;
		return process;
	}

	/**
	 * Returns the copy of the embedded {@link Process} ({@link #cachedProcess}) of this operator.
	 *
	 * @return the copy of the embedded {@link Process} or {@code null} if the embedded process failed to load
	 */
	private Process getInnerProcess() {
		if (cachedProcess == null) {
			return null;
		}
		// The clone, not cachedProcess, receives the parameter values.
		Process cloned = (Process) cachedProcess.clone();
		setParametersSafe(cloned);
		return cloned;
	}

	/**
	 * This method: - copies the parameter type of the inner operator under the alias - replaces the
	 * description by the documentation if existing - sets defaults: expert: false dependencies: none -
	 * sets value for default
	 */
	private void handleParameters(Operator operator, ParameterType parameterType, List<ParameterType> superParameters,
			OperatorParameterPair parameterPair, String documentation) throws UndefinedParameterError {
		// The inner parameter type is copied and renamed to the alias, so it appears on this
		// operator under the alias key.
		ParameterType newType = copyParameter(parameterType);
		newType.setKey(parameterPair.getAlias());
		if (documentation != null) {
			newType.setDescription(documentation);
		}
		newType.setExpert(false);
		// Dependency conditions name parameters of the inner operator, which this operator does
		// not have under those keys.
		newType.getDependencyConditions().clear();
		newType.setOptional(parameterType.isOptional());
		try {
			// The default is the inner operator's current value in the template. If reading it as
			// a string fails, the typed getters below are tried. Category defaults are taken as
			// their int index.
			newType.setDefaultValue(operator.getParameter(parameterPair.getParameter()));
		} catch (Exception nfe) {
			if (parameterType instanceof ParameterTypeBoolean) {
				newType.setDefaultValue(operator.getParameterAsBoolean(parameterPair.getParameter()));
			} else if (parameterType instanceof ParameterTypeDouble) {
				newType.setDefaultValue(operator.getParameterAsDouble(parameterPair.getParameter()));
			} else if (parameterType instanceof ParameterTypeInt || parameterType instanceof ParameterTypeCategory) {
				newType.setDefaultValue(operator.getParameterAsInt(parameterPair.getParameter()));
			} else if (parameterType instanceof ParameterTypeLong) {
				newType.setDefaultValue(operator.getParameterAsLong(parameterPair.getParameter()));
			} else if (parameterType instanceof ParameterTypeList) {
				newType.setDefaultValue(ParameterTypeList.transformString2List(operator.getParameter(parameterPair.getParameter())));
			}
		}
		superParameters.add(newType);
	}

	private ParameterType copyParameter(ParameterType parameterType) {
		try {
			// A copy is made through an XML round trip. If that fails, the type is rebuilt by hand
			// from its known class.
			return ParameterType.createType(parameterType.getDefinitionAsXML(
					DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
		} catch (Exception e) {
			// copying via XML failed, build the type by hand
			if (parameterType instanceof ParameterTypeProcessLocation) {
				ParameterTypeProcessLocation typeProcessLocation = (ParameterTypeProcessLocation) parameterType;
				return new ParameterTypeProcessLocation(parameterType.getKey(), parameterType.getDescription(),
						typeProcessLocation.isAllowEntries(), typeProcessLocation.isAllowFolders(),
						typeProcessLocation.isAllowAbsoluteEntries(), parameterType.isOptional(),
						typeProcessLocation.isEnforceValidRepositoryEntryName(),
						typeProcessLocation.isOnlyWriteableLocations());
			} else if (parameterType instanceof ParameterTypeConnectionLocation) {
				return new ParameterTypeConnectionLocation(parameterType.getKey(), parameterType.getDescription(),
						((ParameterTypeConnectionLocation) parameterType).getConnectionType());
			} else if (parameterType instanceof ParameterTypeRepositoryLocation) {
				ParameterTypeRepositoryLocation typeRepositoryLocation = (ParameterTypeRepositoryLocation) parameterType;
				return new ParameterTypeRepositoryLocation(parameterType.getKey(), parameterType.getDescription(),
						typeRepositoryLocation.isAllowEntries(), typeRepositoryLocation.isAllowFolders(),
						typeRepositoryLocation.isAllowAbsoluteEntries(), parameterType.isOptional(),
						typeRepositoryLocation.isEnforceValidRepositoryEntryName(),
						typeRepositoryLocation.isOnlyWriteableLocations());
			} else if (parameterType instanceof ParameterTypeFile) {
				// The rebuilt file type is always non-optional.
				return new ParameterTypeFile(parameterType.getKey(), parameterType.getDescription(), false,
						((ParameterTypeFile) parameterType).getExtensions());
			} else if (parameterType instanceof ParameterTypeConfigurable) {
				return new ParameterTypeConfigurable(parameterType.getKey(), parameterType.getDescription(),
						((ParameterTypeConfigurable) parameterType).getTypeId());
			} else if (parameterType instanceof ParameterTypeList) {
				return new ParameterTypeList(parameterType.getKey(), parameterType.getDescription(),
						((ParameterTypeList) parameterType).getKeyType(), ((ParameterTypeList) parameterType).getValueType());
			} else if (parameterType instanceof ParameterTypeRegexp) {
				return new ParameterTypeRegexp(parameterType.getKey(), parameterType.getDescription());
			} else if (parameterType instanceof ParameterTypeHelperStringCategory) {
				// The helper category becomes a plain string category with the same values.
				return new ParameterTypeStringCategory(parameterType.getKey(), parameterType.getDescription(),
						((ParameterTypeHelperStringCategory) parameterType).getValues());
			} else {
				// Any other type becomes a plain string parameter with an empty default, keeping
				// only the expert flag.
				return new ParameterTypeString(parameterType.getKey(), parameterType.getDescription(), "", parameterType.isExpert());
			}
		}
	}

	/**
	 * This method loads the process of this operator and opens it in the GUI.
	 */
	public void openProcess() {
		// The current process is closed first. If closing is cancelled, nothing is opened.
		if (!SolreVexGUI.getMainFrame().close()) {
			return;
		}
		new ProgressThread("open_process") {

			@Override
			public void run() {
				try {
					// The opened process is a copy with this operator's parameter values, not
					// cachedProcess itself.
					Process templateProcess = getInnerProcess();
					if (templateProcess == null) {
						SwingTools.showVerySimpleErrorMessage("cannot_open_custom_operator", "Cannot load process");
					} else {
						SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
					}
				} catch (RuntimeException e) {
					SwingTools.showSimpleErrorMessage("cannot_open_custom_operator", e, e.getMessage());
				}
			}
		}.start();
	}

	// adds the parameters defined in the template, typed like the parameters of the inner operators
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		try {
			if (template == null) {
				loadTemplate();
			}
		} catch (IOException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), MESSAGE_PROCESS_LOADING_FAILED, e.getMessage()));
			getLogger().log(Level.SEVERE, "Failed to load definition of inner process", e);
			// If the template or the embedded process fails to load, only the inherited parameter
			// types are returned.
			return types;
		}
		if (template != null) {
			try {
				if (cachedProcess == null) {
					loadIncludedProcess();
				}
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Failed to load embedded process", e);
				return types;
			}
			for (OperatorParameterPair parameterPair : template.getParameters()) {
				addToParameters(types, parameterPair);
			}
		}
		return types;
	}

	/**
	 * This method maps the parameter (from xml template) to the parameter of operator of the
	 * included process.
	 *
	 * @param types
	 *            the list of parameter types to which the parameter type of the operator will be
	 *            added
	 * @param parameterPair
	 *            the info about where from to get the parameter type
	 */
	private void addToParameters(List<ParameterType> types, OperatorParameterPair parameterPair) {
		String paramKey = parameterPair.getParameter();
		try {
			// Operators are looked up by name in the cached process. A DummyOperator or a missing
			// operator means its parameter is left out.
			Operator operator = cachedProcess.getOperator(parameterPair.getOperator());
			if (operator instanceof DummyOperator) {
				getLogger().log(Level.SEVERE, "Failed to construct operator, required extension not installed?");
				return;
			} else if (operator == null) {
				getLogger().log(Level.SEVERE, "Failed to create operator, defining xml broken?");
				return;
			}
			ParameterType parameter = operator.getParameters().getParameterType(paramKey);
			// If the inner operator has no parameter under that key, only a warning is logged and
			// the alias is not offered.
			if (parameter != null) {
				String documentation = parameterPair.getDocumentation();
				handleParameters(operator, parameter, types, parameterPair, documentation);
			} else {
				getLogger().log(Level.WARNING, "Failed to find parameter " + paramKey);
			}
		} catch (UndefinedParameterError e) {
			getLogger().log(Level.WARNING, "Failed to generate parameter " + paramKey, e);
		}
	}

	// number of ports up to and including the last connected one
	private static int getDefaultNumberOfPorts(List<? extends Port> managedPorts) {
		// This counts ports up to the last connected one. With 4 ports and connections at indices
		// 0 and 2 it gives 3, and with none connected it gives 0.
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
