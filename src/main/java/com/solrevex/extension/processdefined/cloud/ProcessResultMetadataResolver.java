/*
 * Provides suggestion values by running a suggestion process and reading the first string column
 * of the table it returns. initialize loads the process from the parameter type's
 * ProcessResultSuggestionProvider, adds the operator's other parameters as "parameter_" macros,
 * runs it under a three-minute stop timer and caches the strings. resolveMetaData reruns the
 * process only when the given parameters differ from those of the last successful run, and reloads
 * it when the extension or suggestion process name changes. The fields are shared between the two
 * phases. They are also shared with the timer thread, which stops cachedProcess.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.ProcessLocation;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.extension.processdefined.operator.parameter.ProcessResultSuggestionProvider;
import com.solrevex.extension.processdefined.operator.parameter.ProcessSuggestionParameterHelper;
import com.solrevex.metadata.MetadataResolutionException;
import com.solrevex.metadata.MetadataResolver;
import com.solrevex.metadata.MetadataResolverInitializationException;
import com.solrevex.metadata.dto.MetaDataDto;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryException;
import com.solrevex.studio.internal.ProcessStoppedRuntimeException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Provides metadata by running suggestion processes.
 */
public class ProcessResultMetadataResolver implements MetadataResolver {

    // delay after which a still running suggestion process is stopped
    private static final int THREE_MIN_DELAY = 180 * 1000;

    /**
     * Strings from the last successful run; null makes the next resolveMetaData run the process.
     */
    private List<String> cache = null;
    /**
     * Parameter values of the last successful run, compared with extraParameters to decide whether
     * to rerun.
     */
    private Map<String, String> lastOtherParameters = null;
    /**
     * Inputs gathered from the operator during initialize; reused as process input when available
     * input is requested.
     */
    private IOContainer ioContainer = null;
    /**
     * The loaded suggestion process, reused across runs and replaced when the extension or process
     * name changes; the timer task reads and stops it from another thread.
     */
    private com.solrevex.Process cachedProcess = null;
    /**
     * Set in prepareProcessAndContainer and copied to each process reloaded by resolveMetaData;
     * stays null if initialize returned before that step.
     */
    private ProcessLocation outerProcessLocation = null;
    /**
     * Macros of the operator's own process at initialize time, passed to each run unless the
     * suggestion process context already defines them.
     */
    private Map<String, String> outerContextMacros = Collections.emptyMap();

    @Override
    public void initialize(Operator operator, ParameterType parameterType) throws MetadataResolverInitializationException {
        // Throws unless the parameter is a suggestion type backed by a process-result provider.
        ProcessResultSuggestionProvider suggestionProvider = getProcessResultSuggestionProvider(parameterType);
        // Holds every other parameter of the operator; this becomes the baseline for the
        // comparison in resolveMetaData.
        Map<String, String> otherParameters = getOtherParameters(operator, parameterType);
        lastOtherParameters = Collections.unmodifiableMap(otherParameters);
        boolean useAvailableInputs = suggestionProvider.isUseAvailableInput();
        // The helper operator always gets its inputs gathered, because it decides later, through
        // its own use_available_input parameter, whether to use them.
        if (useAvailableInputs || operator instanceof ProcessSuggestionParameterHelper) {
            ioContainer = ProcessResultSuggestionProvider.fillIOContainer(new IOContainer(), operator);
        }
        try {
            cachedProcess = suggestionProvider.loadProcess();
        } catch (RepositoryException | UserError | IOException | XMLException e) {
            // For the helper operator, failures leave cache null instead of throwing, so
            // resolveMetaData tries again on its next call.
            if (operator instanceof ProcessSuggestionParameterHelper) {
                return;
            }
            throw new MetadataResolverInitializationException("Could not load suggestion process: " + e.getMessage(), e);
        }
        // The process must already be loaded, because this step cleans it and adds macros to its
        // context.
        IOContainer newContainer = prepareProcessAndContainer(operator, otherParameters, useAvailableInputs);
        IOContainer run;
        IOTable ioTable;
        try {
            run = runWithTimer(newContainer);
        } catch (ProcessStoppedException | ProcessStoppedRuntimeException e) {
            // if we stop a process, we return. The cache will be filled on next usage.
            return;
        } catch (OperatorException e) {
            if (operator instanceof ProcessSuggestionParameterHelper) {
                return;
            }
            throw new MetadataResolverInitializationException("Could not run suggestion process: "
                    + e.getMessage(), e);
        }
        try {
            ioTable = getTable(run);
        } catch (OperatorException e) {
            if (operator instanceof ProcessSuggestionParameterHelper) {
                return;
            }
            throw new MetadataResolverInitializationException("Result of suggestion process is not a table", e);
        }


        // A table with no columns yields an empty, non-null list, so resolveMetaData with equal
        // parameters will not rerun.
        if (ioTable.getTable().width() < 1) {
            LogService.getRoot().log(Level.WARNING, "Suggestion process result contains no column.");
            cache = new ArrayList<>();
            return;
        }

        Column firstColumn = ioTable.getTable().column(0);
        // Only a string first column is accepted; other columns are never read.
        if (!firstColumn.type().elementType().equals(String.class)) {
            if (operator instanceof ProcessSuggestionParameterHelper) {
                return;
            }
            throw new MetadataResolverInitializationException("Result of suggestion process is not a string column", new OperatorException("First column does not contain strings"));
        }

        cache = readColumn(firstColumn, ioTable);
    }

    @Override
    public MetaDataDto<?> resolveMetaData(Map<String, String> extraParameters) throws MetadataResolutionException {
        // The condition is evaluated left to right. When a process is cached, the equals calls run
        // only after both names were checked to be non-null. A reload happens when no process is
        // cached, or when both names are given and either differs from the last recorded
        // values.
        if (cache == null || lastOtherParameters == null || !lastOtherParameters.equals(extraParameters)) {
            // regular case -- update cached metadata with new parameters
            if ((cachedProcess == null || (extraParameters.get("extension_name") != null && extraParameters.get("suggestion_process") != null)) &&
                    (cachedProcess == null || lastOtherParameters == null
                            || !extraParameters.get("extension_name").equals(lastOtherParameters.get("extension_name"))
                            || !extraParameters.get("suggestion_process").equals(lastOtherParameters.get("suggestion_process")))) {
                // cached process not available or helper operator -- load process
                try {
                    cachedProcess = ProcessResultSuggestionProvider.getProcess(extraParameters.get("extension_name"), extraParameters.get("suggestion_process"));
                } catch (RepositoryException | UserError | IOException | XMLException e) {
                    throw new MetadataResolutionException("Failed to load suggestion process: " + e.getMessage(), e);
                }
                // The reloaded process is cleaned and given the outer location before the
                // parameter macros below are added to its context.
                ProcessResultSuggestionProvider.cleanProcess(cachedProcess);
                cachedProcess.setProcessLocation(outerProcessLocation);
            }
            // fill cached process with parameter macros
            extraParameters.forEach((key, value) -> cachedProcess.getContext().addMacro(new Pair<>("parameter_" + key, value)));


            IOContainer newContainer;
            // When nothing was gathered at initialize, an empty container is used.
            if (ioContainer == null) {
                newContainer = new IOContainer();
            } else {
                newContainer = ioContainer;
            }
            // An explicit value other than "true" (for example "false") forces empty input; when
            // the key is absent, the gathered inputs are kept.
            if (extraParameters.containsKey("use_available_input") && !"true".equals(extraParameters.get("use_available_input"))) {
                newContainer = new IOContainer();
            }
            IOContainer run;
            IOTable ioTable;
            try {
                // Unlike initialize, a run stopped by the timer is reported as an error here.
                run = runWithTimer(newContainer);
            } catch (ProcessStoppedException | ProcessStoppedRuntimeException e) {
                // if we abort after 3 minutes, flag it as an error
                throw new MetadataResolutionException("Suggestion process took too long", e);
            } catch (OperatorException e) {
                throw new MetadataResolutionException("Failed to run suggestion process: "
                        + e.getMessage(), e);
            }
            try {
                ioTable = getTable(run);
            } catch (OperatorException e) {
                throw new MetadataResolutionException("Result of suggestion process is not a table", e);
            }


            // The parameters are still recorded, so a later call with the same values returns the
            // empty list without running again.
            if (ioTable.getTable().width() < 1) {
                LogService.getRoot().log(Level.WARNING, "Suggestion process result contains no column.");
                cache = new ArrayList<>();
                lastOtherParameters = Collections.unmodifiableMap(new HashMap<>(extraParameters));
                return new MetaDataDto<>(cache);
            }

            Column firstColumn = ioTable.getTable().column(0);
            if (!firstColumn.type().elementType().equals(String.class)) {
                throw new MetadataResolutionException("Result of suggestion process is not a string column", new OperatorException("First column does not contain strings"));
            }

            cache = readColumn(firstColumn, ioTable);
            // The parameters are recorded only after success; after any exception above, the old
            // cache and parameters remain, so the next call runs again.
            lastOtherParameters = Collections.unmodifiableMap(new HashMap<>(extraParameters));
        }
        return new MetaDataDto<>(cache);
    }

    @Override
    public void cleanup() {
        // The loaded process, gathered inputs, location and outer macros are kept; the next
        // resolveMetaData runs again because cache is null.
        cache = null;
        lastOtherParameters = null;
    }

    private IOContainer prepareProcessAndContainer(Operator operator, Map<String, String> otherParameters, boolean useAvailableInputs) {
        // Example: parameter extension_name=x becomes macro parameter_extension_name=x in the
        // process context.
        ProcessResultSuggestionProvider.cleanProcess(cachedProcess);
        otherParameters.forEach((key, value) -> cachedProcess.getContext().addMacro(new Pair<>("parameter_" + key, value)));
        outerProcessLocation = operator.getProcess().getProcessLocation();
        cachedProcess.setProcessLocation(outerProcessLocation);
        outerContextMacros = Collections.unmodifiableMap(readContextMacros(operator));

        IOContainer newContainer = new IOContainer();
        // Without either condition, the run gets a new empty container.
        if (useAvailableInputs || (operator instanceof ProcessSuggestionParameterHelper && operator.getParameterAsBoolean("use_available_input"))) {
            newContainer = ioContainer;
        }
        return newContainer;
    }

    /**
     * Two checks: the parameter must be a ParameterTypeSuggestion, and its provider must be a
     * ProcessResultSuggestionProvider.
     */
    private static ProcessResultSuggestionProvider getProcessResultSuggestionProvider(ParameterType parameterType) throws MetadataResolverInitializationException {
        if (!(parameterType instanceof ParameterTypeSuggestion)) {
            throw new MetadataResolverInitializationException("Unsupported parameter type", new IllegalArgumentException("Wrong parameter type"));
        }
        ParameterTypeSuggestion suggestion = (ParameterTypeSuggestion) parameterType;
        if (!(suggestion.getSuggestionProvider() instanceof ProcessResultSuggestionProvider)) {
            throw new MetadataResolverInitializationException("Unsupported suggestion provider type", new IllegalArgumentException("Wrong suggestion provider"));
        }
        return (ProcessResultSuggestionProvider) suggestion.getSuggestionProvider();
    }

    /**
     * Builds a snapshot of every macro defined in the operator's process, mapping each name to its
     * current value.
     */
    private static Map<String, String> readContextMacros(Operator operator) {
        Map<String, String> contextMacros = new HashMap<>();
        Iterator<String> macroIterator = operator.getProcess().getMacroHandler().getDefinedMacroNames();
        while (macroIterator.hasNext()) {
            String macroName = macroIterator.next();
            contextMacros.put(macroName, operator.getProcess().getMacroHandler().getMacro(macroName));
        }
        return contextMacros;
    }

    private IOContainer runWithTimer(IOContainer newContainer) throws OperatorException {
        // A new daemon timer per run, so a pending stop task does not keep the JVM alive.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // if we are still running, abort
                if (cachedProcess.getProcessState() == com.solrevex.Process.PROCESS_STATE_RUNNING) {
                    cachedProcess.stop();
                }
            }
        }, THREE_MIN_DELAY);
        // Cancelling in finally keeps this run's stop task from firing during a later run of the
        // same cached process.
        try {
            return cachedProcess.run(newContainer, -1, getAdditionalMacros());
        } finally {
            // remove timer
            timer.cancel();
        }
    }

    private Map<String, String> getAdditionalMacros() {
        // Example: outer macros {a=1, b=2} with "a" already in the process context pass only
        // {b=2}, so context macros, including the parameter macros, take precedence.
        Map<String, String> newMacros = new HashMap<>(outerContextMacros);
        List<Pair<String, String>> alreadyContextMacros = cachedProcess.getContext().getMacros();
        for (Pair<String, String> contextMacro : alreadyContextMacros) {
            newMacros.remove(contextMacro.getFirst());
        }
        return newMacros;
    }

    private static IOTable getTable(IOContainer run) throws OperatorException {
        // Only the first result object is examined; if it cannot be converted to a table, an
        // exception is thrown.
        IOTable ioTable = BeltConversionTools.asIOTableOrNull(run.get(IOObject.class, 0), null);
        if (ioTable == null) {
            throw new OperatorException("Result is not a data table");
        }
        return ioTable;
    }

    private static List<String> readColumn(Column firstColumn, IOTable ioTable) {
        ObjectReader<String> reader = Readers.objectReader(firstColumn, String.class);
        // Presized to the table height, since the reader yields one value per row.
        List<String> result = new ArrayList<>(ioTable.getTable().height());
        while (reader.hasRemaining()) {
            result.add(reader.read());
        }
        return result;
    }

    /**
     * Collects every parameter except the one being suggested; parameters without a value are
     * omitted.
     */
    private static Map<String, String> getOtherParameters(Operator operator, ParameterType parameterType) {
        String parameterName = parameterType.getKey();
        Map<String, String> otherParameters = new HashMap<>();
        for (ParameterType type : operator.getParameterTypes()) {
            if (!type.getKey().equals(parameterName)) {
                try {
                    otherParameters.put(type.getKey(), operator.getParameter(type.getKey()));
                } catch (UndefinedParameterError e) {
                    // parameters without a value are left out
                }
            }
        }
        return otherParameters;
    }

}
