/*
 * Declares a text macro on this operator together with a text type and a template.
 * createCustomParameter turns those two settings into a ParameterTypeText for a custom parameter
 * with the given key and description, reading both once per call.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper operator to provide the config for a ParameterTypeText in a custom operator.
 *
 * Does not implement any forward functionality.
 */
public class TextParameterHelper extends SingleMacroDefinitionOperator {

	public static final String PARAMETER_TEMPLATE_TEXT = "template_text";
	public static final String PARAMETER_TEXT_TYPE = "text_type";

	/**
	 * Basic constructor.
	 *
	 * @param description
	 * 		The description of this operator.
	 */
	public TextParameterHelper(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		ParameterTypeText parameterTypeText = new ParameterTypeText("value",
						"The text macro value defined by the user.", TextType.PLAIN, true);
		parameterTypeText.setExpert(false);
		types.add(parameterTypeText);

		// The choices are the enum constant names, so createCustomParameter can turn a stored
		// choice back into a TextType with valueOf.
		String[] typeValues = Arrays.stream(TextType.values())
				.map(Enum::name)
				.toArray(String[]::new);
		ParameterTypeStringCategory textTypeType =
				new ParameterTypeStringCategory(PARAMETER_TEXT_TYPE,
						"The text type for the value text parameter in the custom operator",
						typeValues, TextType.PLAIN.toString(), false);
		textTypeType.setExpert(false);
		types.add(textTypeType);

		parameterTypeText = new ParameterTypeText(PARAMETER_TEMPLATE_TEXT,
				"The template text for the value text parameter in the custom operator.",
				TextType.PLAIN, true);
		parameterTypeText.setExpert(false);
		types.add(parameterTypeText);
		return types;
	}

	public ParameterType createCustomParameter(ParameterType parameterType) {
		// PLAIN stays in place when text_type is undefined or holds a string that is not a
		// constant name; for example, "FOO" logs a warning and keeps PLAIN.
		TextType type = TextType.PLAIN;
		try {
			String textType = getParameterAsString(PARAMETER_TEXT_TYPE);
			try {
				type = TextType.valueOf(textType);
			} catch (IllegalArgumentException e) {
				getLogger().warning("text type " + textType + " not availabe for text parameter.");
			}
		} catch (UndefinedParameterError ignored){}

		// Unlike this helper's own text parameters, this uses the three-argument constructor
		// without the trailing true.
		ParameterTypeText parameterTypeText = new ParameterTypeText(parameterType.getKey(),
		parameterType.getDescription(), type);

		try {
			String template = getParameterAsString(PARAMETER_TEMPLATE_TEXT);
			// A null or empty template leaves the new parameter without template text rather than
			// setting an empty one.
			if(template != null && !template.isEmpty()) {
				parameterTypeText.setTemplateText(template);
			}
		} catch (UndefinedParameterError ignored){}

		return parameterTypeText;
	}

}
