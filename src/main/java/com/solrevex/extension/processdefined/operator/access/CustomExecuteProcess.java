package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.productivity.operator.meta.ProcessExecutionOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.List;

/**
 * Subclass of {@link ProcessExecutionOperator} to vanilla Execute Process. The only difference
 * between the two is, that the current class executes a process from this custom extension folder,
 * while the vanilla operator executes a process from any repository location.
 */
public class CustomExecuteProcess extends ProcessExecutionOperator {

	/** The parameter name for &quot;What process do you want to execute?&quot; */
	public static final String PARAMETER_NAME = "process_name";
	/** The parameter name for the custom extension to retrieve the process from. */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	/**
	 * Fixed compatibility level. getIncompatibleVersionChanges returns no versions, so no
	 * behaviour switches on it.
	 */
	private static final OperatorVersion COMPATIBILITY_LEVEL = new OperatorVersion(10, 3, 0);

	/**
	 * Constructor of custom ExecuteProcess operator.
	 * 
	 * @param description
	 *            the description
	 */
	public CustomExecuteProcess(OperatorDescription description) {
		super(description);
		setCompatibilityLevel(COMPATIBILITY_LEVEL);
	}

	/**
	 * Only a request for "process_location" typed as ProcessEntry is redirected to the extension's
	 * hidden repository. Every other key or type goes to the parent unchanged.
	 */
	@Override
	public RepositoryLocation getParameterAsRepositoryLocationData(String key, Class<? extends DataEntry> expectedDataType) throws UserError {
		// override vanilla getParameterAsRepositoryLocationData here to intercept requests for
		// the process_location parameter and return the correct location
		if ("process_location".equals(key) && ProcessEntry.class.equals(expectedDataType)) {
			// return the correct repo location
			return getRepositoryLocation();
		} else {
			return super.getParameterAsRepositoryLocationData(key, expectedDataType);
		}
	}

	/**
	 * Create a RepositoryLocation to wrap the parameters given to this operator.
	 * 
	 * @return a RepositoryLocation representing the object specified in the operator parameters.
	 * @throws UserError
	 *             in case one of the required parameters was not specified
	 */
	private RepositoryLocation getRepositoryLocation() throws UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);
		// Only the extension name is checked. The process name is passed to locateData exactly as
		// getParameter returned it.
		if (extensionName == null || extensionName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
		try {
			// retrieve the entry object to construct the correct location from it
			Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
			ProcessEntry entry = repository.locateData(location, ProcessEntry.class, false);
			// A missing entry is raised as a RepositoryException so that it ends in the same error
			// 312 as a failed lookup.
			if (entry == null) {
				throw new RepositoryException("Entry " + location + " not found");
			}
			return entry.getLocation();
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, location, e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// the wrong process_location parameter might be used here so find it and remove it
		int parameterIndex = -1;
		// Only the first "process_location" entry is removed. If it is absent, the list is left as
		// inherited.
		for (int i = 0; i < types.size(); i++) {
			if ("process_location".equals(types.get(i).getKey())) {
				parameterIndex = i;
				break;
			}
		}
		if (parameterIndex >= 0) {
			types.remove(parameterIndex);
		}
		// create a more suitable parameter for the custom extension to retrieve the process from
		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME, "The custom extension with the process.",
				ExtensionNameProvider.INSTANCE, false);
		suggestion.setExpert(false);
		// The extension name goes in at index 0 so that the process name, inserted at index 1
		// next, always follows it ahead of the inherited parameters.
		types.add(0, suggestion);

		// create a more suitable parameter for the process to extract
		ParameterTypeSuggestion type = new ParameterTypeSuggestion(PARAMETER_NAME, "The name of the process to retrieve.",
				RepositoryProcessSuggestionProvider.INSTANCE);
		type.setOptional(false);
		type.setExpert(false);
		types.add(1, type);
		return types;
	}

	/**
	 * An empty array means no inherited version change applies to this operator.
	 */
	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return EMPTY_OPERATOR_VERSIONS_ARRAY;
	}
}
