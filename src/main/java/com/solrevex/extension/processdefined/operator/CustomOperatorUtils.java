/*
 * Loads, caches and wires up the embedded process behind a custom operator, and exposes that
 * process's inner parameters on the outer operator. Loading runs template first, then process:
 * loadIncludedProcess fills the template, fetchProcess builds the process from it, and both are
 * cached in CustomOperatorCache under the operator description key, so all instances of one custom
 * operator type share them. Load failures and inner DummyOperator placeholders become setup
 * errors, kept as the operator's cached error and re-added by the check methods. addToParameters,
 * handleParameters and copyParameter turn each template entry into an outer parameter under its
 * alias. setParameters and setParametersSafe push the outer values back into the inner operators,
 * and addStopListener forwards stop, pause and resume from the outer process to the embedded one.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.Process;
import com.solrevex.ProcessStateListener;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.operator.parameter.DoubleParameterHelper;
import com.solrevex.extension.processdefined.operator.parameter.IntegerParameterHelper;
import com.solrevex.extension.processdefined.operator.parameter.ProcessSuggestionParameterHelper;
import com.solrevex.extension.processdefined.operator.parameter.RepositoryLocationParameterHelper;
import com.solrevex.extension.processdefined.operator.parameter.TextParameterHelper;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperStringCategory;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeProcessLocation;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ProcessTools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helper class for stuff regarding the {@link CustomOperator}.
 *
 */
enum CustomOperatorUtils {
    /**
     * An enum with no constants cannot be instantiated, so it serves only as a holder for static
     * helpers.
     */
    ;

    /**
     * Shared factory used only by copyParameter, to create an empty DOM document for each XML
     * round-trip copy of a parameter type.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    /**
     * Add a process state listener that stops, pauses or resumes the embedded process whenever the outer process is
     * stopped, paused or resumed. The process listener will be registered for the process and returned by this method.
     *
     * @param process         the process that wraps this custom operator
     * @param embeddedProcess the embedded process that the operator resembles
     * @return the process listener
     */
    static ProcessStateListener addStopListener(Process process, final Process embeddedProcess) {
        // The callbacks act only on the captured embeddedProcess; the process argument they
        // receive is ignored, and start events are not forwarded.
        ProcessStateListener processStopListener = new ProcessStateListener() {

            @Override
            public void stopped(Process process) {
                // Each callback checks for null, so a listener built for a missing embedded
                // process does nothing instead of throwing.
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
        // With a null outer process the listener is still built and returned, but it is not
        // registered anywhere.
        if (process != null) {
            process.addProcessStateListener(processStopListener);
        }

        return processStopListener;
    }

    /**
     * Helper method for getting the maximum process execution nesting registered by the user. Will return 100 as default value.
     */
    static int getMaxDepth() {
        // The default stays 100 whenever the setting cannot be parsed as an integer. For example,
        // "abc" gives 100, and a null value also ends up as 100 because Integer.parseInt throws
        // NumberFormatException for null.
        int maxDepth = 100;
        try {
            maxDepth = Integer.parseInt(ParameterService.getParameterValue("solrevex.general.max_process_execution_nesting_depth"));
        } catch (NumberFormatException e) {
            // silently go with default
        }
        return maxDepth;
    }

    /**
     * Extracts and parses the {@link Process} from the {@link CustomOperatorTemplate} and returns it.
     *
     * @param customOperator the custom operator to get the process for
     * @return the extracted process
     * @throws IOException  if an error occurs reading the process file
     * @throws XMLException if an error occurs parsing the process file
     */
    static Process fetchProcess(CustomOperator customOperator) throws IOException, XMLException {

        // have a look inside the cache first, re-use if possible
        String identifier = customOperator.asOperator().getOperatorDescription().getKey();
        // The cache key is the operator description key, so every instance of the same custom
        // operator type hits the same entry. On a miss, the process is built from the operator's
        // cached template, which must already be set; loadIncludedProcess makes sure of that
        // before calling here.
        Process process = CustomOperatorCache.PROCESS_CACHE.get(identifier);
        if (process != null) {
            // re-use from cache
            process = customOperator.registerProcessFromCache(process);
            return process;
        }

        // nothing cached so far, create a new process and place in cache
        Process templateProcess = customOperator.getCachedTemplate().getProcessWithoutGUI();

        // have the implementation transform the process, if needed
        templateProcess = customOperator.modifyTemplateProcess(templateProcess);

        // place in cache
        CustomOperatorCache.PROCESS_CACHE.put(identifier, templateProcess);

        // The first caller receives the very object that was just cached. Later callers get
        // whatever registerProcessFromCache returns for the cached one.
        return templateProcess;
    }

    /**
     * Extracts a {@link CustomOperatorTemplate} from the current Template file.
     *
     * @param customOperator the custom operator to get the template for
     * @return the extracted {@link CustomOperatorTemplate}
     */
    static CustomOperatorTemplate fetchTemplate(CustomOperator customOperator) throws IOException {
        // have a look inside the cache first, re-use if possible
        String identifier = customOperator.asOperator().getOperatorDescription().getKey();
        // Templates are cached under the same description key as processes. A hit is returned as
        // is and shared by all instances of that operator type.
        CustomOperatorTemplate cachedTemplate = CustomOperatorCache.TEMPLATE_CACHE.get(identifier);
        if (cachedTemplate != null) {
            return cachedTemplate;
        }

        // not in cache
        // delegate loading of the template
        CustomOperatorTemplate operatorTemplate = customOperator.loadTemplate();
        // place in cache
        CustomOperatorCache.TEMPLATE_CACHE.put(identifier, operatorTemplate);

        // Loading is left entirely to the operator's loadTemplate, and its result is cached under
        // the key before it is returned.
        return operatorTemplate;
    }

    /**
     * Adds the given parameter info to the parameter list.
     *
     * @param parameters          list of parameters to add to
     * @param parameterInfo       the current {@link CustomParameterInfo}
     * @param definesOptionals    whether the given processes defines if parameters are optional or not
     * @param cachedProcess       process
     * @param associatedOperator  custom operator
     */
    static void addToParameters(List<ParameterType> parameters, CustomParameterInfo parameterInfo, boolean definesOptionals,
                                Process cachedProcess, Operator associatedOperator) {
        // paramKey is the parameter key on the inner operator. The alias from the same info
        // becomes the key on the outer operator.
        String paramKey = parameterInfo.getParameter();
        try {
            // get inner operator to grab parameter from
            Operator operator = cachedProcess.getOperator(parameterInfo.getOperator());
            // A DummyOperator stands in for an operator whose real type could not be built, so its
            // parameter type is unknown. A plain non-expert String parameter with an empty default
            // is added under the alias instead, with an empty description if none is documented,
            // so the outer value can still be stored.
            if (operator instanceof DummyOperator) {
                associatedOperator.getLogger().log(Level.SEVERE, "Failed to construct operator, required extension not installed?");
                parameters.add(new ParameterTypeString(parameterInfo.getAlias(), parameterInfo.getDocumentation() != null ? parameterInfo.getDocumentation() : "", "", false));
                return;
            }
            // When the named inner operator is not in the process, nothing is added at all, so the
            // alias has no parameter on the outer operator.
            if (operator == null) {
                associatedOperator.getLogger().log(Level.SEVERE, "Failed to create operator, defining xml broken?");
                return;
            }
            // A key that the inner operator does not define yields null here. Only a warning is
            // logged and no outer parameter is created.
            ParameterType parameter = operator.getParameters().getParameterType(paramKey);
            if (parameter != null) {
                handleParameters(operator, parameter, parameters, parameterInfo, definesOptionals, associatedOperator);
            } else {
                associatedOperator.getLogger().log(Level.WARNING, "Failed to find parameter " + paramKey);
            }
        } catch (UndefinedParameterError e) {
            // An UndefinedParameterError can only come out of handleParameters, from the typed
            // default-value fallback there. In that case this one parameter is skipped and the
            // rest of the caller's loop continues.
            associatedOperator.getLogger().log(Level.WARNING, "Failed to generate parameter " + paramKey, e);
        }
    }

    /**
     * Sets the parameters for the process given the passed hooks.
     */
    static void setParameters(Process process, CustomOperator customOperator) throws UndefinedParameterError {
        // Values are copied from the outer alias to the inner parameter key, one template entry at
        // a time. The first undefined outer value throws and ends the loop, and the entries before
        // it stay already written.
        Collection<CustomParameterInfo> parameters = customOperator.getCachedTemplate().getParameters();
        for (CustomParameterInfo parameterInfo : parameters) {
            String value = customOperator.asOperator().getParameter(parameterInfo.getAlias());

            Operator operator = process.getOperator(parameterInfo.getOperator());
            // Entries naming an operator that is not in this process are skipped without any
            // message.
            if (operator != null) {
                operator.setParameter(parameterInfo.getParameter(), value);
            }
        }
    }

    /**
     * Sets the parameters for the process given the passed hooks. Undefined parameters are set to an empty value.
     */
    static void setParametersSafe(Process process, CustomOperator customOperator) {
        Collection<CustomParameterInfo> parameters = customOperator.getCachedTemplate().getParameters();
        for (CustomParameterInfo parameterInfo : parameters) {
            // Unlike setParameters, this never throws for undefined outer values. Every mapped
            // inner parameter is written, and an undefined one becomes "".
            String value = null;
            try {
                value = customOperator.asOperator().getParameter(parameterInfo.getAlias());
            } catch (UndefinedParameterError undefinedParameterError) {
                value = "";
            }

            Operator operator = process.getOperator(parameterInfo.getOperator());
            if (operator != null) {
                operator.setParameter(parameterInfo.getParameter(), value);
            }
        }
    }

    /**
     * Loads the nested process and caches it at the custom operator.
     */
    static Process loadIncludedProcess(CustomOperator customOperator) throws IOException {
        // check if process already loaded
        if (customOperator.getCachedProcess() != null) {
            // A process loaded earlier is returned without being checked again. Errors found on
            // that first load are re-added through the cached error by performAdditionalChecks.
            return customOperator.getCachedProcess();
        }

        // The template must be present before fetchProcess, because fetchProcess builds the
        // process from customOperator.getCachedTemplate().
        if (customOperator.getCachedTemplate() == null) {
            customOperator.setCachedTemplate(fetchTemplate(customOperator));
        }

        Process process;
        try {
            process = fetchProcess(customOperator);

            // check for missing extension operators
            for (Operator op : process.getRootOperator().getAllInnerOperators()) {
                // Each placeholder operator creates and adds its own error. When there are
                // several, the cached error ends up holding the last one.
                if (op instanceof DummyOperator) {
                    List<QuickFix> fixes;
                    // Hidden custom operators get no quick fix. Visible ones get a fix that opens
                    // the defining process only after the user confirms.
                    if (customOperator.isHidden()) {
                        fixes = Collections.emptyList();
                    } else {
                        fixes = Collections.singletonList(new AbstractQuickFix(1, true, "open_defining_process") {

                            @Override
                            public void apply() {
                                // yes/no dialog, 0 is the "yes" answer
                                int confirmation = SwingTools.showConfirmDialog("custom_operator_extension.open_process",
                                        0);
                                if (confirmation == 0) {
                                    customOperator.openProcess();
                                }
                            }
                        });
                    }
                    // The error is attached to the outer operator's port owner, so it shows on the
                    // custom operator and not on the inner operator.
                    SimpleProcessSetupError error = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                            customOperator.asOperator().getPortOwner(), fixes, "cannot_load_included_process", "Failed to construct operator, required extension not installed?");
                    customOperator.setCachedError(error);
                    customOperator.asOperator().addError(error);
                }
                // remove breakpoints after and before the operator
                op.setBreakpoint(1, false);
                // Both breakpoint positions are cleared on every inner operator, placeholders
                // included.
                op.setBreakpoint(0, false);
            }

            // set process origin
            ProcessTools.setProcessOrigin(process);
        } catch (IOException e) {
            // The failure is recorded as a setup error and also rethrown. The cached process stays
            // unset, so the next call tries loading again.
            customOperator.asOperator().addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                    customOperator.asOperator().getPortOwner(), "cannot_load_included_process", e.getMessage()));
            throw e;
        } catch (XMLException e) {
            customOperator.asOperator().addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                    customOperator.asOperator().getPortOwner(), "cannot_load_included_process", e.getMessage()));
            // Parse failures are wrapped in an IOException so that the method keeps its single
            // checked exception type. The original exception is kept as the cause.
            throw new IOException("Cannot parse the defining process: " + e.getMessage(), e);
        }
        // The process is cached even when placeholder errors were found. Only exceptions prevent
        // caching.
        customOperator.setCachedProcess(process);
        return process;
    }

    /**
     * Adds an error if the included process cannot be loaded, or re-adds the cached error.
     */
    static void performAdditionalChecks(CustomOperator customOperator) {
        // Any exception from loading, not just IO or XML failures, is stored as the cached error
        // with its message and added to the operator.
        if (customOperator.getCachedProcess() == null) {
            try {
                loadIncludedProcess(customOperator);
            } catch (Exception e) {
                customOperator.setCachedError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, customOperator.asOperator().getPortOwner(),
                        "cannot_load_included_process", new Object[]{e.getMessage()}));
                customOperator.asOperator().addError(customOperator.getCachedError());
            }
        } else if (customOperator.getCachedError() != null) {
            // Once the process is cached, no loading happens here. A stored error, such as a
            // placeholder error from load time, is added again on each call.
            customOperator.asOperator().addError(customOperator.getCachedError());
        }
    }

    /**
     * Adds loading errors for process and template, if any
     */
    static void addLoadingErrors(CustomOperator customOperator) {
        // The template goes first because process loading needs it, and addProcessLoadingErrors
        // does nothing while the template is null.
        addTemplateLoadingErrors(customOperator);
        addProcessLoadingErrors(customOperator);
    }

    /**
     * Loads template and (only if port info was not saved) process
     */
    static void loadPortInfo(CustomOperator customOperator) {
        addTemplateLoadingErrors(customOperator);
        // A negative port count means the template does not record its ports. For example, input 2
        // and output -1 makes the process load here, while 2 and 1 leaves it unloaded.
        if (customOperator.getCachedTemplate() != null && (customOperator.getCachedTemplate().getInputPorts() < 0 || customOperator.getCachedTemplate().getOutputPorts() < 0)) {
            // we have to load the process to determine the ports
            addProcessLoadingErrors(customOperator);
        }
    }

    private static void addProcessLoadingErrors(CustomOperator customOperator) {
        // The template guard means that after a failed template load only the template error is
        // reported, and no process load is attempted.
        if (customOperator.getCachedProcess() == null && customOperator.getCachedTemplate() != null) {
            try {
                loadIncludedProcess(customOperator);
            } catch (Exception e) {
                customOperator.setCachedError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, customOperator.asOperator().getPortOwner(),
                        "cannot_load_included_process", new Object[]{e.getMessage()}));
                customOperator.asOperator().addError(customOperator.getCachedError());
            }
        }
    }

    private static void addTemplateLoadingErrors(CustomOperator customOperator) {
        // A template that is already cached is kept. A failure here is stored as the cached error
        // under the custom operator key.
        if (customOperator.getCachedTemplate() == null) {
            try {
                customOperator.setCachedTemplate(fetchTemplate(customOperator));
            } catch (Exception e) {
                customOperator.setCachedError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, customOperator.asOperator().getPortOwner(),
                        "cannot_load_custom_operator", new Object[]{e.getMessage()}));
                customOperator.asOperator().addError(customOperator.getCachedError());
            }
        }
    }

    /**
     * Builds one outer parameter type from an inner one and appends it to superParameters.
     * Attribute types are rebuilt against the outer operator. Int, double, repository location,
     * text and suggestion types use a helper only when the inner operator implements the matching
     * helper interface, and everything else is copied through copyParameter.
     */
    private static void handleParameters(Operator operator, ParameterType parameterType, List<ParameterType> superParameters, CustomParameterInfo parameterInfo,
                                         boolean definesOptionals, Operator customOperator) throws UndefinedParameterError {
        // parameter type attribute(s) and types of helper operators are replaced with newly instantiated types
        ParameterType type;
        if (parameterType instanceof ParameterTypeAttributes) {
            type = ParameterAttributeHelper.copyAttributesType((ParameterTypeAttributes) parameterType, operator, customOperator);
        } else if (parameterType instanceof ParameterTypeAttribute) {
            type = ParameterAttributeHelper.copyAttributeType((ParameterTypeAttribute) parameterType, operator, customOperator);
        } else if (parameterType instanceof ParameterTypeInt && operator instanceof IntegerParameterHelper) {
            type = ((IntegerParameterHelper) operator).createCustomParameter(parameterType);
        } else if (parameterType instanceof ParameterTypeDouble && operator instanceof DoubleParameterHelper) {
            type = ((DoubleParameterHelper) operator).createCustomParameter(parameterType);
        } else if (parameterType instanceof ParameterTypeRepositoryLocation && operator instanceof RepositoryLocationParameterHelper) {
            type = ((RepositoryLocationParameterHelper) operator).createCustomParameter(parameterType);
        } else if (parameterType instanceof ParameterTypeText && operator instanceof TextParameterHelper) {
            type = ((TextParameterHelper)operator).createCustomParameter(parameterType);
        } else if (parameterType instanceof ParameterTypeSuggestion && operator instanceof ProcessSuggestionParameterHelper) {
            type = ((ProcessSuggestionParameterHelper)operator).createCustomParameter(parameterType, customOperator);
        } else {
            // copy parameter using xml copy
            type = copyParameter(parameterType);
        }

        // The copy is re-keyed to the alias, so the outer operator stores its value under the
        // alias and not under the inner key.
        type.setKey(parameterInfo.getAlias());
        // set description
        String documentation = parameterInfo.getDocumentation();
        if (documentation != null) {
            type.setDescription(documentation);
        }

        // reset
        type.setExpert(false);
        // The expert flag and all dependency conditions from the copy are dropped. Only the
        // template's own dependency, added below, remains.
        type.getDependencyConditions().clear();

        // collect from given definition or copied default
        if (definesOptionals) {
            // When the template defines optionality, both flags come from it. Otherwise only
            // optionality is taken from the inner type, and expert stays false.
            type.setOptional(parameterInfo.isOptional());
            type.setExpert(parameterInfo.isExpert());
        } else {
            type.setOptional(parameterType.isOptional());
        }

        // set default value
        try {
            // The default becomes the inner operator's current value as a string. For example, an
            // inner value of 5 makes 5 the outer default.
            type.setDefaultValue(operator.getParameter(parameterInfo.getParameter()));
        } catch (Exception e) {
            // fall back to typed access
            if (parameterType instanceof ParameterTypeBoolean) {
                // The typed fallback covers only these types. For any other type, a failure leaves
                // whatever default the copy already carried.
                type.setDefaultValue(operator.getParameterAsBoolean(parameterInfo.getParameter()));
            } else if (parameterType instanceof ParameterTypeDouble) {
                type.setDefaultValue(operator.getParameterAsDouble(parameterInfo.getParameter()));
            } else if (parameterType instanceof ParameterTypeInt) {
                type.setDefaultValue(operator.getParameterAsInt(parameterInfo.getParameter()));
            } else if (parameterType instanceof ParameterTypeCategory) {
                // The category index is clamped, so -1 becomes 0 and the default points at the
                // first category.
                type.setDefaultValue(Math.max(operator.getParameterAsInt(parameterInfo.getParameter()), 0));
            } else if (parameterType instanceof ParameterTypeLong) {
                type.setDefaultValue(operator.getParameterAsLong(parameterInfo.getParameter()));
            } else if (parameterType instanceof ParameterTypeList) {
                type.setDefaultValue(ParameterTypeList.transformString2List(operator.getParameter(parameterInfo.getParameter())));
            }
        }
        // The dependency pair gives the outer parameter key first and the value to compare against
        // second. The mandatory flag is read before the type is forced optional, so the condition
        // still receives the original requirement. For example, a mandatory parameter with
        // dependency ("mode", "a") gets a condition with that flag set to true and is itself
        // marked optional.
        if (parameterInfo.getDependency() != null) {
            boolean isMandatory = !type.isOptional();
            type.registerDependencyCondition(new EqualStringCondition(customOperator, parameterInfo.getDependency().getFirst(), isMandatory, parameterInfo.getDependency().getSecond()));
            type.setOptional(true);
        }

        // Types are appended in call order, so the order of the outer parameters follows the order
        // in which the caller processes the entries.
        superParameters.add(type);
    }

    private static ParameterType copyParameter(ParameterType parameterType) {
        try {
            // Copies by serialising the type to XML in a fresh document and parsing it back. Any
            // failure falls through to building a reduced instance by hand from the branches
            // below.
            return ParameterType.createType(parameterType.getDefinitionAsXML(DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().newDocument()));
        } catch (Exception e) {
            // cannot use XML copying, create minimum compatibility
            if (parameterType instanceof ParameterTypeProcessLocation) {
                // The first matching instanceof wins, so any listed type that extends another
                // listed type has to be tested before it.
                ParameterTypeProcessLocation typeProcessLocation = (ParameterTypeProcessLocation) parameterType;
                return new ParameterTypeProcessLocation(parameterType.getKey(), parameterType.getDescription(),
                        typeProcessLocation.isAllowEntries(), typeProcessLocation.isAllowFolders(),
                        typeProcessLocation.isAllowAbsoluteEntries(), parameterType.isOptional(),
                        typeProcessLocation.isEnforceValidRepositoryEntryName(), typeProcessLocation.isOnlyWriteableLocations());
            } else if (parameterType instanceof ParameterTypeConnectionLocation) {
                return new ParameterTypeConnectionLocation(parameterType.getKey(), parameterType.getDescription(),
                        ((ParameterTypeConnectionLocation) parameterType).getConnectionType());
            } else if (parameterType instanceof ParameterTypeRepositoryLocation) {
                ParameterTypeRepositoryLocation typeRepositoryLocation = (ParameterTypeRepositoryLocation) parameterType;
                return new ParameterTypeRepositoryLocation(parameterType.getKey(), parameterType.getDescription(),
                        typeRepositoryLocation.isAllowEntries(), typeRepositoryLocation.isAllowFolders(),
                        typeRepositoryLocation.isAllowAbsoluteEntries(), parameterType.isOptional(),
                        typeRepositoryLocation.isEnforceValidRepositoryEntryName(), typeRepositoryLocation.isOnlyWriteableLocations());
            } else if (parameterType instanceof ParameterTypeDirectory) {
                return new ParameterTypeDirectory(parameterType.getKey(), parameterType.getDescription(), parameterType.isOptional());
            } else if (parameterType instanceof ParameterTypeFile) {
                // The file copy is always non-optional, whatever the source type says. Its
                // extensions and the all-extensions filter flag are carried over.
                ParameterTypeFile parameterTypeFile = new ParameterTypeFile(parameterType.getKey(), parameterType.getDescription(), false, ((ParameterTypeFile) parameterType).getExtensions());
                parameterTypeFile.setAddAllFileExtensionsFilter(((ParameterTypeFile) parameterType).isAddAllFileExtensionsFilter());
                return parameterTypeFile;
            } else if (parameterType instanceof ParameterTypeConfigurable) {
                return new ParameterTypeConfigurable(parameterType.getKey(), parameterType.getDescription(), ((ParameterTypeConfigurable) parameterType).getTypeId());
            } else if (parameterType instanceof ParameterTypeList) {
                return new ParameterTypeList(parameterType.getKey(), parameterType.getDescription(), ((ParameterTypeList) parameterType).getKeyType(), ((ParameterTypeList) parameterType).getValueType());
            } else if (parameterType instanceof ParameterTypeRegexp) {
                return new ParameterTypeRegexp(parameterType.getKey(), parameterType.getDescription());
            } else if (parameterType instanceof ParameterTypeHelperStringCategory) {
                return new ParameterTypeStringCategory(parameterType.getKey(), parameterType.getDescription(), ((ParameterTypeHelperStringCategory) parameterType).getValues());
            } else if (parameterType instanceof ParameterTypeLinkButton) {
                return new ParameterTypeLinkButton(parameterType.getKey(), parameterType.getDescription(),
                        ((ParameterTypeLinkButton) parameterType).getAction(), ((ParameterTypeLinkButton) parameterType).isLocalAction());
            } else if (parameterType instanceof ParameterTypeDouble) {
                ParameterTypeDouble parameterTypeDouble = (ParameterTypeDouble) parameterType;
                return new ParameterTypeDouble(parameterTypeDouble.getKey(), parameterTypeDouble.getDescription(),
                        parameterTypeDouble.getMinValue(), parameterTypeDouble.getMaxValue(), parameterTypeDouble.getDefaultValue() != null ? (double) parameterTypeDouble.getDefaultValue() : Double.NaN, parameterTypeDouble.isExpert());
            } else {
                // Any other type degrades to a plain String parameter with an empty default,
                // keeping only its key, description and expert flag.
                return new ParameterTypeString(parameterType.getKey(), parameterType.getDescription(), "", parameterType.isExpert());
            }
        }
    }
}
