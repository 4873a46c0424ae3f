package com.solrevex.extension.processdefined.operator;

import com.solrevex.ProcessStateListener;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.operator.progress.CustomOperatorProgress;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.extension.processdefined.util.MacroUtils;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.ExecutionMode;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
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
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

interface CustomOperator extends OpenableCustomOperator {

	/** message for cannot load process error */
	String MESSAGE_PROCESS_LOADING_FAILED = "cannot_load_included_process";

	/**
	 * Return objects as operator
	 *
	 * @return this as operator
	 */
	Operator asOperator();

	/**
	 * The extender for the input ports
	 *
	 * @return the input extender
	 */
	InputPortExtender getInputExtender();

	/**
	 * The extender for the output ports
	 *
	 * @return the output extender
	 */
	OutputPortExtender getOutputExtender();

	/**
	 * Get the cached process so it can be used to return meta data for unknown ports
	 *
	 * @return the current cached process
	 */
	com.solrevex.Process getCachedProcess();

	/**
	 * Set the cached process
	 *
	 * @param process
	 * 		the new process
	 */
	void setCachedProcess(com.solrevex.Process process);

	/**
	 * Get the cached template so it does not have to be reloaded
	 *
	 * @return the current cached template
	 */
	CustomOperatorTemplate getCachedTemplate();

	/**
	 * Set the cached template
	 *
	 * @param cachedTemplate
	 * 		the new template
	 */
	void setCachedTemplate(CustomOperatorTemplate cachedTemplate);

	/**
	 * Get the cached error
	 *
	 * @return the current cached error
	 */
	ProcessSetupError getCachedError();

	/**
	 * Set the cached error
	 *
	 * @param cachedError
	 * 		the new cached error
	 */
	void setCachedError(ProcessSetupError cachedError);

	/**
	 * Get the path for error handling
	 *
	 * @return the path for errors
	 */
	String getPathForError();

	/**
	 * Load the template for the custom operator
	 *
	 * @return the template to access the process or parameters or whatever
	 * @throws IOException
	 * 		if loading failed
	 */
	CustomOperatorTemplate loadTemplate() throws IOException;

	@Override
	default boolean isHidden() {
		return false;
	}

	/**
	 * Starts the basic operator information.
	 */
	default void start() {
		// The extenders are started and the rule is registered before the port info is loaded and
		// the minimum port count is set.
		getInputExtender().start();
		getOutputExtender().start();
		additionalStart();
		asOperator().getTransformer().addRule(this::handleMetaDataAndPorts);
		CustomOperatorUtils.loadPortInfo(this);
		//if the inner process has ports, they will be created during meta data transformation
		getInputExtender().ensureMinimumNumberOfPorts(0);
		getOutputExtender().ensureMinimumNumberOfPorts(0);
	}

	/**
	 * Inner implementations may override this for other start work.
	 */
	default void additionalStart() {
		//Implementations may override this if needed.
	}

	/**
	 * Performs the operator meta data transformation.
	 */
	void handleMetaDataAndPorts();

	/**
	 * Update the number of ports to newest number of inner process ports
	 *
	 * @param number
	 * 		the number of minimum ports found
	 * @param innerProcess
	 * 		the inner process
	 * @param isInput
	 * 		whether updating input or output port number
	 * @return the maximum of minimum ports and inner ports
	 */
	default int updateOptimalNumberOfPorts(int number, com.solrevex.Process innerProcess, boolean isInput) {
		return number;
	}

	/**
	 * Takes a list of meta data from input ports and modifies it before transmitting to the template process.
	 *
	 * @param inputMetaData
	 * 		the input port meta data list
	 * @return the meta data that will be transmitted to the inner process
	 */
	default List<MetaData> modifyInputMetaDataList(List<MetaData> inputMetaData) {
		return inputMetaData;
	}

	/**
	 * Modify the input data container sent to the template process before running.
	 *
	 * @param input
	 * 		the input container containing the input data
	 * @return the input container to be used
	 */
	default IOContainer modifyInputDataList(IOContainer input) {
		return input;
	}

	/**
	 * Inner implementations may override this for other modifications to meta data output after process run based on
	 * the results of the process run. Does not work with {@link #getProcessForMetaData()} override.
	 *
	 * @param resultIterator
	 * 		iterator over the result list
	 */
	default void handleAdditionalMetaDataOutput(Iterator<MetaData> resultIterator) {
		//Implementations may override this if needed.
	}

	/**
	 * Inner implementations may override this for other modifications to output after process run. Does not work with
	 * {@link #doCustomWork()} override.
	 *
	 * @param resultIterator
	 * 		iterator over the result list
	 * @see #doCustomWork() for additional information about handling of results
	 */
	default void handleAdditionalOutput(Iterator<IOObject> resultIterator) {
		//Implementations may override this if needed.
	}

	/**
	 * Allows modification of the process that will be used for meta data transformation, e.g. to make changes based on
	 * input meta data that cannot be done by standard transformation rules.
	 *
	 * @param process
	 * 		the process used for meta data transformation
	 * @return the modified process used for meta data transformation.
	 */
	default com.solrevex.Process registerProcessFromCache(com.solrevex.Process process) {
		return process;
	}

	/**
	 * Allows modification of the process the template parameters are based on. E.g. if the process needs to be changed
	 * before running to make sure the process knows changes to be done to parameters, such as adding NEEDED operators
	 * to the process or setting handlers because of changed parameters
	 *
	 * @param innerProcess
	 * 		the process used to handle parameters
	 * @return the modified process
	 */
	default com.solrevex.Process modifyTemplateProcess(com.solrevex.Process innerProcess) {
		return innerProcess;
	}

	@Override
	default void openProcess() {
		if (isHidden()) {
			return;
		}
		// Closing the current process may be cancelled by the user. In that case nothing is
		// opened.
		if (!SolreVexGUI.getMainFrame().close()) {
			return; // canceled
		}
		CustomOperator operator = this;
		// Loading runs in a progress thread, not on the calling thread. Only runtime failures are
		// caught and shown; a null process gets its own message.
		ProgressThread openProcessThread = new ProgressThread("open_process") {

			@Override
			public void run() {
				try {
					com.solrevex.Process templateProcess = CustomOperator.this.getInnerProcess();
					if (templateProcess == null) {
						SwingTools.showVerySimpleErrorMessage("cannot_open_custom_operator",
								new Object[]{"Cannot load process"});
					} else {
						SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
						if (operator.isArrangeProcessLayout()) {
							CustomModuleUtils.arrangeProcessLayout(templateProcess.getRootOperator());
						}
					}
				} catch (RuntimeException e) {
					SwingTools.showSimpleErrorMessage("cannot_open_custom_operator", e, new Object[]{e.getMessage()});
				}
			}
		};
		openProcessThread.start();

	}

	/**
	 * Whether to arrange the process operators before showing it.
	 *
	 * @return {@code true} if arranging is necessary, {@code false} otherwise
	 */
	default boolean isArrangeProcessLayout() {
		return false;
	}

	/**
	 * Get the inner process with the defined parameters, or {@code null} if cannot be done. Note that this may be
	 * different from the process used for meta data transformation/when clicking on the operator
	 *
	 * @return the process, or {@code null}
	 */
	default com.solrevex.Process getInnerProcess() {
		// Without a cached template there is nothing to open, so null is returned.
		if (getCachedTemplate() == null) {
			return null;
		}
		try {
			com.solrevex.Process templateProcess = getProcessForOpenInnerProcess();
			// Macros are copied from the cached process so the opened process matches its current
			// macro state.
			templateProcess.getContext().setMacros(getCachedProcess().getContext().getMacros());
			CustomOperatorUtils.setParametersSafe(templateProcess, this);
			return templateProcess;
		} catch (IOException | XMLException | UndefinedParameterError e) {
			return null;
		}
	}

	/**
	 * Get the process to open when opening the inner process in the GUI. Will be used for modifications to the process
	 * based on parameters, potentially changed during clicking, to clear any existing inconsistencies after changing
	 * macros or parameters; alternatively, it is possible to simply return the cached process or load a process,
	 * especially if the meta data method has been overwritten
	 *
	 * @return this process with modifications
	 * @throws XMLException
	 * 		if process could not be constructed
	 * @throws IOException
	 * 		if process could not be loaded
	 * @throws UndefinedParameterError
	 * 		if handling parameters cause an error
	 */
	default com.solrevex.Process getProcessForOpenInnerProcess() throws XMLException, IOException,
			UndefinedParameterError {
		return getCachedTemplate().getProcess();
	}

	/**
	 * Get the process used for meta data transformation by copying the cached process.
	 *
	 * @return the process to transform meta data with
	 */
	default com.solrevex.Process getProcessForMetaData() {
		// A clone is returned, so the meta data transformation cannot change the cached process.
		return (com.solrevex.Process) getCachedProcess().clone();
	}

	default void doCustomWork() throws OperatorException {
		Operator operator = asOperator();
		com.solrevex.Process outerProcess = operator.getProcess();
		com.solrevex.Process embeddedProcess;
		try {
			embeddedProcess = CustomOperatorUtils.loadIncludedProcess(this);
			embeddedProcess = preprocessAfterLoading(embeddedProcess);
			if (outerProcess != null) {
				ProcessTools.setParentProcess(embeddedProcess, outerProcess);
				// Make sure any process flow listeners in the outer process will also be informed of events from the subprocess
				outerProcess.copyProcessFlowListenersToOtherProcess(embeddedProcess);
				// The inner process shares the outer IO object cache.
				embeddedProcess.setIOObjectCache(outerProcess.getIOObjectCache());
				// The concurrency user data of the outer root is passed on, so the inner process
				// runs in the same concurrency context.
				UserData<Object> concurrencyContext = outerProcess.getRootOperator().getUserData(
						"com.solrevex.core.concurrency.OverridingConcurrencyContext");
				embeddedProcess.getRootOperator().setUserData(
						"com.solrevex.core.concurrency.OverridingConcurrencyContext", concurrencyContext);

				UserData<Object> concurrencyContext2 = outerProcess.getRootOperator().getUserData(
						"com.solrevex.core.concurrency.ContextUserData");
				embeddedProcess.getRootOperator().setUserData("com.solrevex.core.concurrency.ContextUserData",
						concurrencyContext2);

				// Each nesting level adds one to the depth. A custom operator that ends up
				// containing itself fails here with error 969 instead of recursing without end.
				// This check only runs when there is an outer process.
				embeddedProcess.setDepth(outerProcess.getDepth() + 1);
				int maxDepth = CustomOperatorUtils.getMaxDepth();
				if (embeddedProcess.getDepth() > maxDepth) {
					throw new UserError(operator, 969, new Object[]{maxDepth});
				}
			}
		} catch (IOException e) {
			throw new UserError(operator, e, "process_defined_operator.loading_error", getPathForError(),
					e.getMessage());
		}
		// The listener is removed again in the finally block, or below when the setup fails.
		// Without the removal it would stay registered on the outer process after each run.
		ProcessStateListener processStopListener = CustomOperatorUtils.addStopListener(outerProcess, embeddedProcess);
		try {
			preprocessProcess(embeddedProcess);
			// The seed is drawn from the outer process's random generator, so the inner seed follows
			// the outer one instead of being fixed.
			if (getCachedTemplate().getsRandomSeed()) {
				embeddedProcess.getRootOperator().setParameter("random_seed",
						String.valueOf(RandomGenerator.getRandomGenerator(operator.getProcess(), -1).nextInt()));
			}
			embeddedProcess.getRootOperator().setParameter("logverbosity",
					operator.getProcess().getRootOperator().getParameter("logverbosity"));
			// Parameters are set after preprocessProcess, as the contract of preprocessProcess states.
			CustomOperatorUtils.setParameters(embeddedProcess, this);
			// Routes inner progress to this operator. It is reset to null in the finally block.
			embeddedProcess.getRootOperator().setUserData("process_defined_operators.custom_progress",
					new CustomOperatorProgress(operator.getProgress()));
			embeddedProcess.setProcessLocation(operator.getProcess().getProcessLocation());
		} catch (Exception e) {
			if (outerProcess != null) {
				outerProcess.removeProcessStateListener(processStopListener);
			}
			throw e;
		}
		IOContainer result = null;
		try {
			// Null results are kept so each result keeps its position and lines up with the output
			// port of the same index.
			embeddedProcess.setOmitNullResults(false);
			IOContainer input = new IOContainer();
			ListIterator<InputPort> inputs = getInputExtender().getManagedPorts()
					.listIterator(getInputExtender().getManagedPorts().size());
			// Walks the ports from last to first. The order in which each append places its object
			// decides which inner input gets which port's data, so reversing the walk would swap
			// that mapping. Empty ports add null and keep their slot.
			while (inputs.hasPrevious()) {
				input = input.append(inputs.previous().getDataOrNull(IOObject.class));
			}
			input = modifyInputDataList(input);
			// Macros of the outer process are handed to the inner run.
			result = embeddedProcess.run(input, -1, MacroUtils.getOtherMacros(outerProcess, embeddedProcess), false);
			Iterator<IOObject> results = result.asList().iterator();
			Iterator<OutputPort> outputs = getOutputExtender().getManagedPorts().iterator();
			// Pairs results with ports by position and stops at the shorter list. Ports beyond the
			// result count get nothing delivered, and leftover results are passed on to
			// handleAdditionalOutput.
			while (results.hasNext() && outputs.hasNext()) {
				IOObject nextResult = results.next();
				if (nextResult != null) {
					nextResult.setSource(operator.getName());
				}
				outputs.next().deliver(nextResult);
			}
			handleAdditionalOutput(results);
		} catch (VisibleUserError e) {
			e.setOperator(operator);
			//if it is a VisibleUserError the error has already been logged in the inner process, so the error is just
			//rethrown
			throw e;
		} catch (UserError e) {
			// A wrapped error from a nested custom operator is unwrapped when its cause is a
			// VisibleUserError, so the user sees the innermost message.
			if (e instanceof ProcessExecutionUserErrorError) {
				UserError userError = ((ProcessExecutionUserErrorError) e).getUserError();
				// if the inner error was not hidden, provide the user error, otherwise let the outer error come through
				if (userError instanceof VisibleUserError) {
					userError.setOperator(operator);
					throw userError;
				}
			}
			// trying to make sure this does not show an error if hiding
			if (isHidden()) {
				throw new UserError(operator, "process_defined_operator.hidden_inner_error",
						"Hidden error of defining process", operator.getOperatorDescription().getProviderName());
			}
			throw new ProcessExecutionUserErrorError(operator, e);
		} catch (OperatorException e) {
			if (isHidden()) {
				throw new UserError(operator, "process_defined_operator.hidden_inner_error", e.getMessage(),
						operator.getOperatorDescription().getProviderName());
			}
			throw new ProcessExecutionOperatorExceptionError(operator, e);
		} finally {
			// The finally block resets per-run state on the inner process whether the run
			// succeeded or failed. In ONLY_DIRTY mode the operator outputs are not cleared.
			if (outerProcess != null) {
				outerProcess.removeProcessStateListener(processStopListener);
			}
			embeddedProcess.getRootOperator().setUserData("process_defined_operators.custom_progress", null);
			embeddedProcess.setProcessLocation(null);
			embeddedProcess.setCurrentOperator(null);
			embeddedProcess.clearReportStreams();
			embeddedProcess.clearMacros();
			embeddedProcess.clearStorage();
			// remove output from operators if necessary to reduce memory consumption
			if (embeddedProcess.getExecutionMode() != ExecutionMode.ONLY_DIRTY) {
				embeddedProcess.getRootOperator().clear(4);
			}
		}
	}

	/**
	 * Process the process further for additional checks or preprocessing. The inner process will be passed to this
	 * method right after it has been loaded.
	 *
	 * @param process
	 * 		the process to modify
	 * @return the process to use
	 */
	default com.solrevex.Process preprocessAfterLoading(com.solrevex.Process process) {
		return process;
	}

	/**
	 * Process the process further for additional checks or preprocessing. The inner process will be passed to this
	 * method before the parameters are set, which happens before it is run.
	 *
	 * @param innerProcess
	 * 		the process to modify
	 */
	default void preprocessProcess(com.solrevex.Process innerProcess) {
		//does nothing
	}

	/**
	 * Allows inner implementations to state they need the process for parameters, although there are no generic
	 * parameters.
	 *
	 * @return whether the process needs to be loaded
	 */
	default boolean loadProcessForParameters() {
		return false;
	}

	default List<ParameterType> getParameterTypes(List<ParameterType> types) {
		Operator operator = asOperator();
		try {
			// The template is fetched only once and then reused from the cache.
			if (getCachedTemplate() == null) {
				setCachedTemplate(CustomOperatorUtils.fetchTemplate(this));
			}
		} catch (IOException e) {
			// A failed load adds a setup error and returns only the base types, so the operator
			// still shows its standard parameters.
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
					MESSAGE_PROCESS_LOADING_FAILED, new Object[]{e.getMessage()}));
			operator.getLogger().log(Level.SEVERE, "Failed to load definition of inner process", e);
			return types;
		}
		// The inner process is only needed when the template defines parameters or an
		// implementation asks for it through loadProcessForParameters.
		if (getCachedTemplate() == null || (getCachedTemplate().getParameters().isEmpty() && !loadProcessForParameters())) {
			return types;
		} else {
			try {
				if (getCachedProcess() == null) {
					CustomOperatorUtils.loadIncludedProcess(this);
				}
			} catch (IOException e) {
				operator.getLogger().log(Level.SEVERE, "Failed to load embedded process", e);
				return types;
			} catch (StackOverflowError e) {
				// a process that contains this operator inside its own inner process recurses endlessly while
				// loading; ignore it so the parameters can still be shown
				return types;
			}
			// Template parameters are appended after the base types in template order.
			for (CustomParameterInfo parameterInfo : getCachedTemplate().getParameters()) {
				CustomOperatorUtils.addToParameters(types, parameterInfo, getCachedTemplate().definesOptionals(),
						getCachedProcess(), operator);
			}
		}
		return types;
	}
}
