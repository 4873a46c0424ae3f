/*
 * Declares the settings for a suggestion-backed custom parameter and turns them into a
 * ParameterTypeSuggestion for another operator. Its own value parameter is backed by a
 * ProcessResultSuggestionProvider with no fixed extension or path, so that provider reads
 * extension_name, suggestion_process and use_available_input from this helper each time
 * suggestions are refreshed. createCustomParameter instead reads those settings once and fixes
 * them in a new provider bound to the custom operator.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.operator.access.RepositoryProcessSuggestionProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper operator to provide the config for a ParameterTypeSuggestion in a custom operator.
 *
 * Does not implement any forward functionality.
 *
 */
public class ProcessSuggestionParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * These keys are the ones ProcessResultSuggestionProvider reads from its operator when its
	 * extension name or process location was given as null, and when it has to decide whether to
	 * pass available input.
	 */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";
	public static final String PARAMETER_SUGGESTION_PROCESS_PATH = "suggestion_process";
	public static final String PARAMETER_USE_INPUT = "use_available_input";

	/**
	 * Basic constructor.
	 *
	 * @param description
	 * 		The description of this operator.
	 */
	public ProcessSuggestionParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		// optional parameter, but put into first position
		ParameterTypeSuggestion extensionSuggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME,
				"The custom extension with the process.", ExtensionNameProvider.INSTANCE, false);
		extensionSuggestion.setExpert(true);
		extensionSuggestion.setOptional(true);
		types.add(extensionSuggestion);

		// optional parameter, but put into second position
		ParameterTypeSuggestion processSuggestion = new ParameterTypeSuggestion(PARAMETER_SUGGESTION_PROCESS_PATH,
				"The path for the process providing the suggestions", RepositoryProcessSuggestionProvider.INSTANCE);
		processSuggestion.setExpert(true);
		processSuggestion.setOptional(true);
		types.add(processSuggestion);

		types.add(new ParameterTypeBoolean(PARAMETER_USE_INPUT,
				"Whether to use the available input of the (custom) operator as input of the suggestion process",
				false));
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// Passing null for extension and location makes the provider resolve them from this
		// helper's parameters at refresh time. Passing false for input, with a null extension
		// name, makes it also check use_available_input on this helper.
		ParameterType type = new ParameterTypeSuggestion("value", "The macro value defined by the user.",
				new ProcessResultSuggestionProvider(null, null, this, false));
		type.setOptional(true);
		type.setExpert(false);
		types.add(type);
		return types;
	}

	/**
	 * Settings are read once here, so later edits to this helper do not change the returned
	 * parameter. An undefined extension or path stays null, and ProcessResultSuggestionProvider
	 * then looks those keys up on the custom operator instead.
	 */
	public ParameterType createCustomParameter(final ParameterType parameterType, final Operator customOperator) {
		String extensionName = null;
		try {
			extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		} catch (UndefinedParameterError ignored) {
		}
		String processLocation = null;
		try {
			processLocation = getParameter(PARAMETER_SUGGESTION_PROCESS_PATH);
		} catch (UndefinedParameterError ignored) {
		}
		boolean useInput = getParameterAsBoolean(PARAMETER_USE_INPUT);
		return new ParameterTypeSuggestion(parameterType.getKey(), parameterType.getDescription(),
				new ProcessResultSuggestionProvider(extensionName, processLocation, customOperator, useInput));
	}

}
