/*
 * Declares a repository-location macro on this operator plus five flags. createCustomParameter
 * copies those flags into a fresh ParameterTypeRepositoryLocation that carries the given
 * parameter's key and description. The helper's own value parameter allows entries, directories
 * and absolute locations, whatever the flags say.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

public class RepositoryLocationParameterHelper extends SingleMacroDefinitionOperator {

	public static final String PARAMETER_ALLOW_ENTRIES = "allow_entries";
	public static final String PARAMETER_ALLOW_DIRECTORIES = "allow_directories";
	public static final String PARAMETER_ONLY_WRITABLE = "only_writable";
	public static final String PARAMETER_ENFORCE_VALID_NAME = "enforce_valid_name";
	public static final String PARAMETER_WARN_ABSOLUTE = "warn_if_absolute";

	/**
	 * Basic constructor.
	 *
	 * @param description
	 * 		The description of this operator.
	 */
	public RepositoryLocationParameterHelper(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The third and fourth booleans sit in the positions that createCustomParameter fills with
		// allowEntries and allowDirectories, so this value parameter accepts both.
		ParameterTypeRepositoryLocation locationType = new ParameterTypeRepositoryLocation("value",
				"The location macro value defined by the user.", true, true, true);
		locationType.setExpert(false);
		locationType.setAllowAbsoluteEntries(true);
		types.add(locationType);
		types.add(new ParameterTypeBoolean(PARAMETER_ALLOW_ENTRIES,
				"Whether the custom parameter should allow entries", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ALLOW_DIRECTORIES,
				"Whether the custom parameter should allow dictionaries", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ONLY_WRITABLE,
				"Whether the custom parameter should only allow writable locations", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ENFORCE_VALID_NAME,
				"Whether to custom parameter should enforce valid repository entry names", false));
		types.add(new ParameterTypeBoolean(PARAMETER_WARN_ABSOLUTE, "Whether to warn about absolute locations", false));
		return types;
	}

	public ParameterType createCustomParameter(ParameterType parameterType){
		// Each flag is read as a boolean when this method is called, so the returned type is a
		// snapshot that later changes to this helper do not reach.
		boolean allowEntries = getParameterAsBoolean(PARAMETER_ALLOW_ENTRIES);
		boolean allowDirectories = getParameterAsBoolean(PARAMETER_ALLOW_DIRECTORIES);
		boolean onlyWritable = getParameterAsBoolean(PARAMETER_ONLY_WRITABLE);
		boolean warnAbsolute = getParameterAsBoolean(PARAMETER_WARN_ABSOLUTE);
		boolean enforceValidName = getParameterAsBoolean(PARAMETER_ENFORCE_VALID_NAME);

		// The trailing true is fixed, as in the value parameter above, and no flag controls it.
		ParameterTypeRepositoryLocation locationType =
				new ParameterTypeRepositoryLocation(parameterType.getKey(),
						parameterType.getDescription(), allowEntries, allowDirectories, true);
		// The warn flag is inverted: setting warn_if_absolute to true gives
		// setAllowAbsoluteEntries(false), while leaving it false keeps absolute entries allowed.
		locationType.setAllowAbsoluteEntries(!warnAbsolute);
		locationType.setOnlyWriteableLocations(onlyWritable);
		locationType.setEnforceValidRepositoryEntryName(enforceValidName);
		return locationType;
	}
}
