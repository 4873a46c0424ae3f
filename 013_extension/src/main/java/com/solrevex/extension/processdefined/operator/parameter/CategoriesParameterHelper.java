/*
 * Defines a macro whose value is picked from a user-edited list of allowed categories, optionally
 * storing the 1-based position of the chosen category instead of its text. getParameterTypes wires
 * the "value" dropdown to getDropdownValues, so its options come from the "possible_values"
 * enumeration. doWork and the "macro_value" reading both go through getMacroValueAsInt whenever
 * "set_as_integer_macro" is on.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperStringCategory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.operator.ValueString;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

public class CategoriesParameterHelper extends SingleMacroDefinitionOperator {

	private static final String PARAMETER_POSSIBLE_CATEGORIES = "possible_values";
	private static final String PARAMETER_INTEGER_MACRO = "set_as_integer_macro";

	public CategoriesParameterHelper(final OperatorDescription description) {
		super(description);
		// The reported value follows the integer flag. If a parameter is undefined, the reading is
		// null instead of an exception.
		addValue(new ValueString("macro_value", "The value of the macro.") {
			@Override
			public String getStringValue() {
				try {
					if (getParameterAsBoolean(PARAMETER_INTEGER_MACRO)) {
						return getMacroValueAsInt();
					} else {
						// return actual value
						return getParameterAsString("value");
					}
				} catch (UndefinedParameterError undefinedParameterError) {
					return null;
				}
			}
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		// Each entry of this enumeration is a single string. The same entries feed the "value"
		// dropdown and the index lookup.
		types.add(new ParameterTypeEnumerationAndRefresh(PARAMETER_POSSIBLE_CATEGORIES, "The possible values allowed for the macro", new ParameterTypeString("value", "one possible value")));
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The options are fetched through a method reference, so the dropdown reflects the current
		// "possible_values" whenever it is asked for them.
		ParameterType type = new ParameterTypeHelperStringCategory("value", "The category macro value defined by the user.", this::getDropdownValues);
		type.setOptional(true);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INTEGER_MACRO, "Sets the macro value as integer.", false, false));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		// The superclass runs first, so the integer macro below is added after whatever the
		// superclass defines.
		super.doWork();
		if (getParameterAsBoolean(PARAMETER_INTEGER_MACRO)) {
			String macro = getParameterAsString("macro");
			String intValue = getMacroValueAsInt();
			// Adds the position as a string under the user's macro name, for example "2".
			getProcess().getMacroHandler().addMacro(macro, intValue);
		}
	}

	/**
	 * Accesses parameter {@link #PARAMETER_POSSIBLE_CATEGORIES} and parameter "value" to
	 * determine a position from 1..n in the enumeration corresponding to the selected value. Defaults to zero if not found.
	 *
	 * @return the index from 1..n in parameter POSSIBLE_CATEGORIES corresponding to the value in parameter "value".
	 * Or default to zero.
	 */
	private String getMacroValueAsInt() throws UndefinedParameterError {
		String value = getParameterAsString("value");
		// The entries are in enumeration order, which fixes the numbering.
		List<String> categories = ParameterTypeEnumeration.transformString2List(getParameterAsString(PARAMETER_POSSIBLE_CATEGORIES));
		int index = 0;
		for (int i = 0; i < categories.size(); i++) {
			// With categories [red, green, blue] and value "green", the match is at i = 1, so the
			// result is "2". A value not in the list, including null, leaves 0. A duplicate
			// category resolves to its first position.
			if (categories.get(i).equals(value)) {
				index = i + 1;
				break;
			}
		}
		return String.valueOf(index);
	}

	private String[] getDropdownValues() {
		try {
			return ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_POSSIBLE_CATEGORIES));
		} catch (UndefinedParameterError undefinedParameterError) {
			// An undefined list gives an empty dropdown rather than an error.
			return new String[0];
		}
	}
}
