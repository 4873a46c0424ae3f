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

/**
 * Functionality for Operators that use a {@link CustomOperatorTemplate} with an inner process to do their job.
 *
 */
interface CustomOperator extends OpenableCustomOperator {

    /**
     * Error key for the setup error added when the template cannot be fetched in
     * getParameterTypes.
     */
    String MESSAGE_PROCESS_LOADING_FAILED = "cannot_load_included_process";

    /**
     * @return this, as an {@link Operator}
     */
    Operator asOperator();

    InputPortExtender getInputExtender();

    OutputPortExtender getOutputExtender();

    com.solrevex.Process getCachedProcess();

    void setCachedProcess(com.solrevex.Process process);

    CustomOperatorTemplate getCachedTemplate();

    void setCachedTemplate(CustomOperatorTemplate template);

    ProcessSetupError getCachedError();

    void setCachedError(ProcessSetupError error);

    String getPathForError();

    /**
     * @return the template of this operator
     * @throws IOException
     *         if fetching of the process failed
     */
    CustomOperatorTemplate loadTemplate() throws IOException;

    /**
     * If the operator is hidden, the target process just gets run as-is, without any control operators, Nesting/Unnesting or tinkering
     * with ports.
     *
     * @return {@code true} if the deep, dark secrets of the operator should be kept hidden
     */
    @Override
    default boolean isHidden() {
        return false;
    }

    /**
     * Add the needed {@link InputPortExtender}s etc.
     *
     * @see #additionalStart()
     */
    default void start() {
        // Extenders are started before the hook and before the transformer rule, so both already
        // see working extenders.
        this.getInputExtender().start();
        this.getOutputExtender().start();

        this.additionalStart();

        // Registered once; every meta data transformation then calls handleMetaDataAndPorts to fix
        // the port counts and deliver meta data.
        this.asOperator().getTransformer().addRule(this::handleMetaDataAndPorts);

        // Port info is loaded after the rule is added. The minimum of zero below asks for no ports
        // beyond those restored here.
        CustomOperatorUtils.loadPortInfo(this);
        this.getInputExtender().ensureMinimumNumberOfPorts(0);
        this.getOutputExtender().ensureMinimumNumberOfPorts(0);
    }

    /**
     * A hook for implementations to add their stuff on startup.
     */
    default void additionalStart() {
    }

    /**
     * Set the ports to be the right number and deliver the meta data if possible
     */
    void handleMetaDataAndPorts();

    /**
     * Implement if you want to determine your inputs and outputs on your own. Does nothing by default.
     *
     * @param number
     *         the old stupid number
     * @param innerProcess
     *         the process whose port information should be used to determine the optimal number of ports
     * @param isInput
     *         if we should update the number of input ports, else the number of output ports is updated
     * @return the new optimal number
     */
    default int updateOptimalNumberOfPorts(final int number, final com.solrevex.Process innerProcess, boolean isInput) {
        return number;
    }

    /**
     * Override if you want to control your inputs' meta data. Does nothing by default.
     *
     * @param inputMetaData
     *         the meta data of your inputs as determined by default. May be modified and then returned
     * @return the meta data that should be used for your inputs
     */
    default List<MetaData> modifyInputMetaDataList(final List<MetaData> inputMetaData) {
        return inputMetaData;
    }

    /**
     * Override if you want to control your inputs' data. Does nothing by default.
     *
     * @param input
     *         the input you shall make better
     * @return the modified input
     */
    default IOContainer modifyInputDataList(final IOContainer input) {
        return input;
    }

    /**
     * Does nothing by default.
     *
     * @param resultIterator
     *         the results for handling or for just ignoring
     */
    default void handleAdditionalMetaDataOutput(final Iterator<MetaData> resultIterator) {
    }

    /**
     * Override to process additional outputs. Does nothing by default.
     *
     * @param resultIterator
     *         the results for additional handling or for just ignoring
     */
    default void handleAdditionalOutput(final Iterator<IOObject> resultIterator) {
    }

    /**
     * Override to change process that was fetched from the cache before using it. Does nothing by default.
     *
     * @param process
     *         the process from the cache
     * @return the process to be used as template
     */
    default com.solrevex.Process registerProcessFromCache(final com.solrevex.Process process) {
        return process;
    }

    /**
     * Override to modify the copy of the inner process that is only used as template. Does nothing by default.
     *
     * @param templateProcess
     *         the copy to be modified
     * @return the modified process
     */
    default com.solrevex.Process modifyTemplateProcess(final com.solrevex.Process templateProcess) {
        return templateProcess;
    }

    @Override
    default void openProcess() {
        // Hidden operators never expose their inner process.
        if (this.isHidden()) {
            return;
        }
        // first bring up dialog to query saving of old process. If canceled, just do nothing
        if (!SolreVexGUI.getMainFrame().close()) {
            return;
        }
        final CustomOperator operator = this;
        // Loading runs in a ProgressThread, so failures cannot reach the caller and are reported
        // inside run().
        new ProgressThread("open_process") {
            @Override
            public void run() {
                try {
                    final com.solrevex.Process templateProcess = operator.getInnerProcess();
                    // getInnerProcess signals any load, parse or parameter failure with null
                    // rather than an exception.
                    if (templateProcess == null) {
                        SwingTools.showVerySimpleErrorMessage("cannot_open_custom_operator", "Cannot load process");
                    } else {
                        SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
                        if (operator.isArrangeProcessLayout()) {
                            CustomModuleUtils.arrangeProcessLayout(templateProcess.getRootOperator());
                        }
                    }
                } catch (RuntimeException e) {
                    // catch any exception that may occur since the opening runs separately
                    SwingTools.showSimpleErrorMessage("cannot_open_custom_operator", e, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * @return {@code true} if the layout of processes that are opened through this operator's "Open As Process" action
     * should be arranged before showing them.
     */
    default boolean isArrangeProcessLayout() {
        return false;
    }

    /**
     * @return a fresh copy of the inner process or null if the internal process could not be read for whatever
     * reason
     */
    default com.solrevex.Process getInnerProcess() {
        // Without a cached template there is nothing to open.
        if (this.getCachedTemplate() == null) {
            return null;
        }
        try {
            final com.solrevex.Process templateProcess = this.getProcessForOpenInnerProcess();
            // Expects the cached process to be loaded whenever a template is cached. The opened
            // copy gets its macros so it behaves like the embedded one.
            templateProcess.getContext().setMacros(this.getCachedProcess().getContext().getMacros());
            // Applies this operator's current parameter values to the copy that is shown.
            CustomOperatorUtils.setParametersSafe(templateProcess, this);
            return templateProcess;
        } catch (IOException | XMLException | UndefinedParameterError e) {
            return null;
        }
    }

    /**
     * This process will be used by {@link #getInnerProcess()} to open the inner process of the custom operator.
     * <p>
     * 'Freshness' should be ensured by implementation
     *
     * @return some process to be opened as inner process
     * @throws XMLException
     *         in case the process cannot be parsed
     * @throws IOException
     *         in case the process cannot be read
     * @throws UndefinedParameterError
     *         in case the process expects parameters from parent operator that do not exist
     */
    default com.solrevex.Process getProcessForOpenInnerProcess()
            throws XMLException, IOException, UndefinedParameterError {
        // Whatever this returns is modified by getInnerProcess, so overrides must not hand out a
        // shared instance.
        return this.getCachedTemplate().getProcess();
    }

    /**
     * This process will be used as inner process of the custom operator, be set up for meta data transformation and
     * then be used to create the meta data by calling {@link #handleMetaDataAndPorts()}.
     * <br>
     * Parameters will not be set, so this might fail if the process relies on parameters being set correctly.
     *
     * @return a clone of the cached process
     * @see #getInnerProcess()
     * @see #getProcessForOpenInnerProcess()
     */
    default com.solrevex.Process getProcessForMetaData() {
        // No need to set parameters since we don't alter this anyway, just make sure this isn't the actual inner process
        return this.getCachedProcess().clone();
    }

    /**
     * Load the inner process, set it up (random seed, log verbosity, parameters, progress) and finally run it.
     *
     * @throws OperatorException
     *         on failed runtime
     */
    default void doCustomWork() throws OperatorException {
        // Steps run in this order: load, link to the parent, hooks, seed and verbosity,
        // parameters, run, then deliver. Cleanup happens in the finally block, even on failure.
        final Operator operator = this.asOperator();
        final com.solrevex.Process outerProcess = operator.getProcess();

        com.solrevex.Process embeddedProcess;

        // get the (inner) process from the reference
        try {
            embeddedProcess = CustomOperatorUtils.loadIncludedProcess(this);
            // Hook runs before the parent is linked, so it sees the process exactly as loaded.
            embeddedProcess = this.preprocessAfterLoading(embeddedProcess);

            // Without an outer process there is no parent linking, shared cache, concurrency
            // context or depth check.
            if (outerProcess != null) {
                ProcessTools.setParentProcess(embeddedProcess, outerProcess);
                outerProcess.copyProcessFlowListenersToOtherProcess(embeddedProcess);

                // Inner and outer process share one IO object cache.
                embeddedProcess.setIOObjectCache(outerProcess.getIOObjectCache());

                // set concurrency context of outer process
                UserData<Object> concurrencyContext = outerProcess.getRootOperator().getUserData("com.solrevex.core.concurrency.OverridingConcurrencyContext");
                // Inner operators use the outer process's concurrency context instead of creating
                // their own.
                embeddedProcess.getRootOperator().setUserData("com.solrevex.core.concurrency" +
                        ".OverridingConcurrencyContext", concurrencyContext);
                UserData<Object> concurrencyContextUserData = outerProcess.getRootOperator().getUserData("com" +
                        ".solrevex.core.concurrency.ContextUserData");
                embeddedProcess.getRootOperator().setUserData("com.solrevex.core.concurrency" +
                        ".ContextUserData", concurrencyContextUserData);

                // set the depth while running inner ops and check if this doesn't exceed the max depth
                embeddedProcess.setDepth(outerProcess.getDepth() + 1);
                // Depth grows by one per nesting level. With an outer depth of 3 the inner depth
                // is 4, and error 969 is raised once the depth goes above getMaxDepth(). This
                // bounds custom operators that nest themselves.
                final int maxDepth = CustomOperatorUtils.getMaxDepth();
                if (embeddedProcess.getDepth() > maxDepth) {
                    throw new UserError(operator, 969, maxDepth);
                }
            }
        } catch (IOException e) {
            // Load failures become a UserError that names the template path.
            throw new UserError(operator, e, "process_defined_operator.loading_error",
                    this.getPathForError(), e.getMessage());
        }

        // The listener is removed again below, also when the setup fails.
        final ProcessStateListener processStopListener = CustomOperatorUtils.addStopListener(outerProcess, embeddedProcess);

        try {
            // Hook runs after parent linking and before seed, verbosity and parameters are set.
            this.preprocessProcess(embeddedProcess);

            if (this.getCachedTemplate().getsRandomSeed()) {
                // A fresh seed is drawn from the outer process's generator on each run.
                embeddedProcess.getRootOperator().setParameter("random_seed",
                        String.valueOf(RandomGenerator.getRandomGenerator(operator.getProcess(), -1).nextInt()));
            }
            // The inner process logs at the same verbosity as the outer one.
            embeddedProcess.getRootOperator().setParameter("logverbosity", operator.getProcess().getRootOperator().getParameter("logverbosity"));

            // make sure we set the parameters afterwards, even if there's a random seed parameter
            // e.g. if this is needed to allow overwriting of random seeds by sub-ops
            CustomOperatorUtils.setParameters(embeddedProcess, this);

            // add custom progress to user data of process
            embeddedProcess.getRootOperator().setUserData("process_defined_operators.custom_progress", new CustomOperatorProgress(operator.getProgress()));

            // set process location
            embeddedProcess.setProcessLocation(operator.getProcess().getProcessLocation());
        } catch (final Exception e) {
            if (outerProcess != null) {
                outerProcess.removeProcessStateListener(processStopListener);
            }
            throw e;
        }

        IOContainer result = null;
        try {
            // Keeps null results in place so that result index i always belongs to output port i.
            // An unconnected inner output yields null instead of shifting later results forward.
            embeddedProcess.setOmitNullResults(false);

            // generate input for inner process
            IOContainer input = new IOContainer();
            // Input ports are walked from last to first. Reversing this changes which inner input
            // receives which object. getDataOrNull lets an empty port add null without failing.
            for (ListIterator<InputPort> inputs = this.getInputExtender().getManagedPorts().listIterator(this.getInputExtender().getManagedPorts().size()); inputs.hasPrevious(); ) {
                input = input.append(inputs.previous().getDataOrNull(IOObject.class));
            }
            input = this.modifyInputDataList(input);

            result = embeddedProcess.run(input, -1, MacroUtils.getOtherMacros(outerProcess, embeddedProcess), false);

            final Iterator<IOObject> results = result.asList().iterator();
            final Iterator<OutputPort> outputs = this.getOutputExtender().getManagedPorts().iterator();
            // Results and ports are paired in order until either runs out. With fewer results, the
            // remaining ports get nothing delivered. With more, the leftovers go to
            // handleAdditionalOutput, with the iterator past the last delivered item.
            while (results.hasNext() && outputs.hasNext()) {
                IOObject nextResult = results.next();
                // Null results are still delivered; only non-null results get this operator as
                // their source.
                if (nextResult != null) {
                    nextResult.setSource(operator.getName());
                }
                outputs.next().deliver(nextResult);
            }
            this.handleAdditionalOutput(results);
        } catch (final OpenableCustomOperator.VisibleUserError e) {
            // Caught before the general UserError so it is rethrown unwrapped, reported at this
            // operator.
            e.setOperator(operator);
            throw e;
        } catch (final UserError e) {
            if (e instanceof ProcessExecutionUserErrorError) {
                // check if we can peel out a particular VisibleUserError
                UserError toCheck = e;
                // Unwraps nested wrappers, for example from custom operators inside custom
                // operators, and throws the first VisibleUserError found. The loop stops at the
                // first non-wrapper, null included.
                while (toCheck instanceof ProcessExecutionUserErrorError) {
                    final UserError error = ((ProcessExecutionUserErrorError) toCheck).getUserError();
                    if (error instanceof OpenableCustomOperator.VisibleUserError) {
                        error.setOperator(operator);
                        throw error;
                    }
                    toCheck = error;
                }
            }
            // Hidden operators replace the inner error with a generic one naming the provider.
            // Here the inner message is dropped, while the OperatorException branch below keeps
            // it.
            if (this.isHidden()) {
                // bubbled up UserErrors are hidden as normal OperatorExceptions
                throw new UserError(operator, "process_defined_operator.hidden_inner_error", "Hidden error of defining process", operator.getOperatorDescription().getProviderName());
            } else {
                throw new ProcessExecutionUserErrorError(operator, e);
            }
        } catch (final OperatorException e) {
            // bubbled up OperatorExceptions are hidden as normal OperatorExceptions
            if (this.isHidden()) {
                throw new UserError(operator, "process_defined_operator.hidden_inner_error", e.getMessage(), operator.getOperatorDescription().getProviderName());
            } else {
                throw new ProcessExecutionOperatorExceptionError(operator, e);
            }
        } finally {
            if (outerProcess != null) {
                outerProcess.removeProcessStateListener(processStopListener);
            }
            // clean up potential mess from embedded process
            embeddedProcess.getRootOperator().setUserData("process_defined_operators.custom_progress", null);
            embeddedProcess.setProcessLocation(null);
            embeddedProcess.setCurrentOperator(null);
            embeddedProcess.clearReportStreams();
            embeddedProcess.clearMacros();
            embeddedProcess.clearStorage();
            // In ONLY_DIRTY mode, operator state is kept between runs and not cleared.
            if (embeddedProcess.getExecutionMode() != ExecutionMode.ONLY_DIRTY) {
                embeddedProcess.getRootOperator().clear(4);
            }
        }
    }

    /**
     * Do nothing by default. Intended to modify the inner process directly after loading <em>and</em> before it is added to the parent.
     *
     * @param embeddedProcess
     *         the loaded inner process of this operator
     * @return the actual process to be used
     */
    default com.solrevex.Process preprocessAfterLoading(final com.solrevex.Process embeddedProcess) {
        // do nothing by default
        return embeddedProcess;
    }

    /**
     * Do nothing by default. Intended to modify the inner process before it's run
     *
     * @param embeddedProcess
     *         the loaded inner process of this operator
     */
    default void preprocessProcess(final com.solrevex.Process embeddedProcess) {
        // do nothing at all
    }

    /**
     * @return {@code true} if we should always load the process and use it to retrieve the parameters, even if we do
     * not need this at the moment since there are no parameters in the corresponding {@link
     * CustomOperatorTemplate}, for example because we want to get all parameters from the process sometime
     * later.
     */
    default boolean loadProcessForParameters() {
        return false;
    }

    /**
     * Adds the parameters defined by the {@link CustomOperatorTemplate} to the given list and returns it.
     *
     * @param types
     *         the already added parent parameters
     * @return the adjusted parameters from the custom-defined process
     */
    default List<ParameterType> getParameterTypes(final List<ParameterType> types) {
        final Operator operator = this.asOperator();

        try {
            // Lazy fetch. A failure adds a setup error, logs it and returns only the parent
            // parameters.
            if (this.getCachedTemplate() == null) {
                this.setCachedTemplate(CustomOperatorUtils.fetchTemplate(this));
            }
        } catch (IOException e) {
            operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
                    MESSAGE_PROCESS_LOADING_FAILED, e.getMessage()));
            operator.getLogger().log(Level.SEVERE, "Failed to load definition of inner process", e);
            return types;
        }

        // this early bail-out is to make sure we don't have to load the process if not necessary to prevent unnecessary errors
        if (this.getCachedTemplate() == null
                || (this.getCachedTemplate().getParameters().isEmpty() && !this.loadProcessForParameters())) {
            return types;
        }

        // there are outer process values in the process that we need to consider
        try {
            // get the (inner) process from the reference if needed
            if (this.getCachedProcess() == null) {
                // The return value is not used here; the loop below reads getCachedProcess().
                CustomOperatorUtils.loadIncludedProcess(this);
            }
        } catch (IOException e) {
            operator.getLogger().log(Level.SEVERE, "Failed to load embedded process", e);
            return types;
        } catch (final StackOverflowError e) {
            // A stack overflow while loading is swallowed without a setup error, and only the
            // parent parameters are returned.
            return types;
        }

        for (final CustomParameterInfo parameterInfo : this.getCachedTemplate().getParameters()) {
            // Every template parameter is added, and the template decides whether optional ones
            // are defined.
            CustomOperatorUtils.addToParameters(types, parameterInfo, this.getCachedTemplate().definesOptionals(), this.getCachedProcess(), operator);
        }
        return types;
    }
}
