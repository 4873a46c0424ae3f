/*
 * Defines the parameters of a helper operator for a category macro: a user-edited list of allowed
 * values, the macro name and the macro value. The value parameter gets its choices from
 * `getDropdownValues`, which reads the allowed-values list back out of this operator's own
 * parameters. If that list is not defined, there are no choices.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperStringCategory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter type helper for category parameters
 *
 */
public class CategoriesParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * Single key shared by the enumeration definition and the lookup in `getDropdownValues`, so
	 * both always refer to the same parameter.
	 */
	private static final String PARAMETER_POSSIBLE_CATEGORIES = "possible_values";

	/**
	 * Constructs a new <code>CategoriesParameterHelper</code>
	 *
	 * @param description
	 * 		the {@link OperatorDescription} to use
	 */
	public CategoriesParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// Each list entry is a plain string parameter whose inner key "value" is local to the
		// enumeration and separate from the outer "value" parameter below.
		ParameterTypeEnumerationAndRefresh possibleValues = new ParameterTypeEnumerationAndRefresh(
				PARAMETER_POSSIBLE_CATEGORIES, "The possible values allowed for the macro",
				new ParameterTypeString("value", "one possible value"));
		types.add(possibleValues);

		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));

		// The choices are passed as a method reference rather than an array, so they are read from
		// the current allowed-values parameter whenever the supplier is called.
		types.add(new ParameterTypeHelperStringCategory("value", "The boolean macro value defined by the user.",
				this::getDropdownValues));

		return types;
	}

	private String[] getDropdownValues() {
		try {
			// Turns the stored enumeration string back into an array, one element per value the
			// user entered.
			return ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_POSSIBLE_CATEGORIES));
		} catch (UndefinedParameterError e) {
			// An unset list gives an empty array instead of an error, so the value parameter
			// simply has no choices.
			return new String[0];
		}
	}
}
