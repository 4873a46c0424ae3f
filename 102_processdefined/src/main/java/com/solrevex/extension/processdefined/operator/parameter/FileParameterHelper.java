/*
 * Defines the parameters of a helper operator for a file macro: a user-edited list of allowed file
 * endings, the macro name and the file value. The file value is a `ParameterTypeHelperFileEnding`
 * whose extensions come from `getEndings`. That method parses the endings list stored on this same
 * operator. If the list is undefined, the result is empty.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperFileEnding;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a parameter of type {@link ParameterTypeHelperFileEnding}.
 *
 */
public class FileParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * Key shared by the endings enumeration and the lookup in `getEndings`.
	 */
	private static final String PARAMETER_FILE_ENDINGS = "file_endings";

	/**
	 * Constructs a new <code>FileParameterHelper</code> with the given description.
	 *
	 * @param description
	 * 		the {@link OperatorDescription} to use
	 */
	public FileParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// The endings are entered without a leading dot, so they are stored exactly as typed, for
		// example "csv".
		ParameterTypeEnumerationAndRefresh possibleValues = new ParameterTypeEnumerationAndRefresh(
				PARAMETER_FILE_ENDINGS, "The allowed file endings (without leading dot)",
				new ParameterTypeString("ending", "one allowed file ending (without leading dot)"));
		types.add(possibleValues);
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The file parameter receives the endings as a supplier, so changes to the endings list
		// are picked up on later calls.
		ParameterTypeHelperFileEnding fileParameter = new ParameterTypeHelperFileEnding("value",
				"The file macro value defined by the user.", this::getEndings);
		fileParameter.setAddAllFileExtensionsFilter(true);
		types.add(fileParameter);
		return types;
	}

	private String[] getEndings() {
		try {
			// Parses the stored enumeration string into one array element per ending.
			return ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_FILE_ENDINGS));
		} catch (UndefinedParameterError e) {
			// When no endings are defined, an empty array is returned instead of the error being
			// thrown.
			return new String[0];
		}
	}

}
