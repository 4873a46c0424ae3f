/*
 * Defines a macro whose value is chosen from suggestions produced by running a repository process.
 * The process is taken from an extension name and a process path held as expert parameters. For
 * its own "value" parameter, the provider gets null for both, so it reads them from this
 * operator's parameters at each refresh. createCustomParameter instead captures the current
 * extension and path for use by another operator.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.operator.access.RepositoryProcessSuggestionProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper operator which defines an extension name and a process to load. It also defines suggestions based on a
 * suggestions provider that runs the defined process.
 */
public class ProcessSuggestionParameterHelper extends SingleMacroDefinitionOperator {

    public static final String PARAMETER_EXTENSION_NAME = "extension_name";
    public static final String PARAMETER_SUGGESTION_PROCESS_PATH = "suggestion_process";

    public ProcessSuggestionParameterHelper(final OperatorDescription description) {
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // Extension names come from ExtensionNameProvider.
        ParameterTypeSuggestion extensionSuggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME, "The custom extension with the process.", ExtensionNameProvider.INSTANCE, false);
        extensionSuggestion.setExpert(true);
        extensionSuggestion.setOptional(true);
        types.add(extensionSuggestion);
        ParameterTypeSuggestion processSuggestion = new ParameterTypeSuggestion(PARAMETER_SUGGESTION_PROCESS_PATH, "The path for the process providing the suggestions", RepositoryProcessSuggestionProvider.INSTANCE);
        processSuggestion.setExpert(true);
        processSuggestion.setOptional(true);
        types.add(processSuggestion);
        types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
        // This operator is passed as the source of both the parameters exported as macros and the
        // extension and path lookup.
        ParameterType type = new ParameterTypeSuggestion("value", "The macro value defined by the user.", new ProcessResultSuggestionProvider(null, null, this));
        type.setOptional(true);
        type.setExpert(false);
        types.add(type);
        return types;
    }


    /**
     * Builds a suggestion parameter for another operator, keeping the given type's key and
     * description. Undefined extension or path values stay null. The provider then reads those
     * keys from the custom operator's own parameters when it loads the process. The custom
     * operator's parameters are also the ones passed to the suggestion process as macros.
     */
    public ParameterType createCustomParameter(final ParameterType parameterType, final Operator customOperator) {
        String extensionName = null;
        try {
            extensionName = getParameter(PARAMETER_EXTENSION_NAME);
        } catch (UndefinedParameterError undefinedParameterError) {
            // ignore
        }
        String processLocation = null;
        try {
            processLocation = getParameter(PARAMETER_SUGGESTION_PROCESS_PATH);
        } catch (UndefinedParameterError undefinedParameterError) {
            // ignore
        }
        return new ParameterTypeSuggestion(parameterType.getKey(), parameterType.getDescription(), new ProcessResultSuggestionProvider(extensionName, processLocation, customOperator));

    }
}
