/*
 * Defines a macro whose value is picked from a user-maintained list of categories, optionally
 * stored as the category's one-based position instead of its text. The value parameter's dropdown
 * reads possible_values through getDropdownValues. createCustomParameter freezes those options
 * into a plain string category for the process-defined operator, taking editability from the
 * editable flag.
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
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

public class CategoriesParameterHelper extends SingleMacroDefinitionOperator {

	private static final String PARAMETER_POSSIBLE_CATEGORIES = "possible_values";
	private static final String PARAMETER_INTEGER_MACRO = "set_as_integer_macro";
	private static final String PARAMETER_EDITABLE = "editable";


	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public CategoriesParameterHelper(OperatorDescription description) {
		super(description);
		// When set_as_integer_macro is on, the reported value is the position from
		// getMacroValueAsInt, matching what doWork registers; an unset parameter yields null.
		addValue(new ValueString("macro_value", "The value of the macro.") {

			@Override
			public String getStringValue() {
				try {
					if (getParameterAsBoolean(PARAMETER_INTEGER_MACRO)) {
						return getMacroValueAsInt();
					}
					return getParameterAsString("value");
				} catch (UndefinedParameterError e) {
					return null;
				}
			}
		});
	}

	/**
	 * We create a dynamic enumeration parameter, which allows for the changing of the dropdown options.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeEnumerationAndRefresh(
				PARAMETER_POSSIBLE_CATEGORIES, "The possible values allowed for the macro",
				new ParameterTypeString("value", "one possible value")));
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));

		// getDropdownValues is passed as a method reference rather than a fixed array, so the
		// options follow possible_values whenever the category type invokes it.
		ParameterType type = new ParameterTypeHelperStringCategory("value", "The category macro value defined by the user.",
				this::getDropdownValues);
		type.setOptional(true);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INTEGER_MACRO, "Sets the macro value as integer.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_EDITABLE, "Whether the dropdown in the custom operator should be editable.", true, true));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		super.doWork();
		// Only the integer mode adds work here; the index string is passed to addMacro after
		// super.doWork, and otherwise nothing beyond the superclass step happens.
		if (getParameterAsBoolean(PARAMETER_INTEGER_MACRO)) {
			String macro = getParameterAsString("macro");
			String intValue = getMacroValueAsInt();
			getProcess().getMacroHandler().addMacro(macro, intValue);
		}
	}

	/**
	 * Takes the first matching category, so with duplicates the earliest position counts. Example:
	 * possible values low, mid, high with value mid give 2; value other gives 0.
	 */
	private String getMacroValueAsInt() throws UndefinedParameterError {
		String value = getParameterAsString("value");
		List<String> categories = ParameterTypeEnumeration.transformString2List(getParameterAsString(PARAMETER_POSSIBLE_CATEGORIES));
		int index = 0; // 0 if the value is not among the categories
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).equals(value)) {
				index = i + 1;
				break;
			}
		}
		return String.valueOf(index);
	}

	/**
	 * Get the available dropdown values
	 *
	 * @return the available dropdown values
	 */
	private String[] getDropdownValues() {
		try {
			return ParameterTypeEnumeration.transformString2Enumeration(getParameter(CategoriesParameterHelper.PARAMETER_POSSIBLE_CATEGORIES));
		} catch (UndefinedParameterError e) {
			// An unset possible_values gives an empty dropdown instead of an error.
			return new String[0];
		}
	}

	/**
	 * Replaces the {@link ParameterTypeHelperStringCategory} with a static {@link ParameterTypeStringCategory}
	 *
	 * @param parameterType
	 * 		the dynamic parameter created by this operator
	 * @return the static parameter to use in the process-defined operator.
	 */
	public ParameterType createCustomParameter(ParameterType parameterType) {
		boolean editable = getParameterAsBoolean(PARAMETER_EDITABLE);
		// Options are copied from possible_values at the moment of this call, with no default
		// selection.
		return new ParameterTypeStringCategory(parameterType.getKey(), parameterType.getDescription(), getDropdownValues(), null, editable);
	}
}
