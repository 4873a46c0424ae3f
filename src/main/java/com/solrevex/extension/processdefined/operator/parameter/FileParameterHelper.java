/*
 * Defines a macro holding a file path and lets the user maintain the list of allowed file endings
 * for its file chooser. The value parameter obtains the endings from getEndings through a method
 * reference. It therefore reflects the current file_endings list instead of one captured when the
 * parameter list was built.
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

public class FileParameterHelper extends SingleMacroDefinitionOperator {

	private static final String PARAMETER_FILE_ENDINGS = "file_endings";

	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public FileParameterHelper(OperatorDescription description) {
		super(description);
	}

	/**
	 * We create a dynamic enumeration parameter, which allows for the changing of the allowed file endings.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeEnumerationAndRefresh(
				PARAMETER_FILE_ENDINGS, "The allowed file endings (without leading dot)",
				new ParameterTypeString("ending", "one allowed file ending (without leading dot)")));
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// Passing getEndings rather than an array means edits to file_endings reach the file
		// parameter without rebuilding this list.
		ParameterTypeHelperFileEnding fileParameter = new ParameterTypeHelperFileEnding("value",
				"The file macro value defined by the user.", this::getEndings);
		 fileParameter.setAddAllFileExtensionsFilter(true);
		 fileParameter.setOptional(true);
		 fileParameter.setExpert(false);
		types.add(fileParameter);
		return types;
	}

	/**
	 * Get the allowed file endings
	 *
	 * @return the allowed file endings
	 */
	private String[] getEndings() {
		try {
			return ParameterTypeEnumeration.transformString2Enumeration(getParameter(FileParameterHelper.PARAMETER_FILE_ENDINGS));
		} catch (UndefinedParameterError e) {
			// An unset file_endings yields an empty array instead of an error.
			return new String[0];
		}
	}
}
