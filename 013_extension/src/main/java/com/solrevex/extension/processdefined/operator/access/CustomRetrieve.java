package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.InvalidRepositoryEntryError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.UserSetupError;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;

import java.util.Collections;
import java.util.List;

/**
 * Operator which retrieves an {@link com.solrevex.operator.IOObject} from a custom extension's repository.
 *
 */
public class CustomRetrieve extends RepositorySource {

	/**
	 * The parameter name for "The name of the IOObject to retrieve."
	 */
	public static final String PARAMETER_NAME = "object_name";

	/**
	 * The parameter name for "The custom extension to retrieve from."
	 */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	/**
	 * Creates the operator.
	 *
	 * @param description the operator description
	 */
	public CustomRetrieve(OperatorDescription description) {
		super(description);
	}

	/**
	 * Runs in the background after the metadata transform and re-checks whether the entry can be
	 * loaded.
	 */
	@Override
	protected ProgressThread getPrecheckThread() {
		ProgressThread precheckThread = new ProgressThread("RepositorySource.precheck_metadata", false, getName()) {

			@Override
			public void run() {
				String repoLocationParam = null;
				String extensionParam = null;
				boolean wasBrokenBefore = false;
				String unreplacedParameter = null;
				try {
					repoLocationParam = getParameter(PARAMETER_NAME);
					extensionParam = getParameter(PARAMETER_EXTENSION_NAME);
					// Read from the parameter set directly, so the value written back below is the
					// stored one rather than what getParameter returns.
					unreplacedParameter = getParameters().getParameter(PARAMETER_NAME);

					// determine whether the repository location was already broken before
					wasBrokenBefore = getCachedMetaData() == null || IOObject.class.equals(getCachedMetaData().getObjectClass());
					checkCancelled();

					IOObjectEntry entry = getRepositoryEntry();

					// load metadata
					entry.retrieveMetaData();

					// force a re-transformation if the precheck used to fail or no metadata was cached yet
					checkCancelled();
					// Setting the parameter to its own stored value and transforming again
					// replaces the stale error with the loaded metadata.
					if (wasBrokenBefore) {
						// resetting the parameter and triggering a metadata transformation updates the output
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (RepositoryException e) {
					checkCancelled();
					// there is only the need to remember and retrigger a transformation if there was no error
					// displayed to the user before. In this case, the parameter can be set back to its
					// former value and the error reset + transformation triggered
					if (!wasBrokenBefore && repoLocationParam != null && extensionParam != null) {
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (UserError e) {
					// Can be ignored since the Exception is already set inside the transform method and will
					// be displayed to the user
				}
			}
		};
		// Starts only after the metadata transform thread, so the cached metadata checked above is
		// current.
		precheckThread.addDependency("AbstractReader.transform_metadata");
		precheckThread.setIndeterminate(true);
		return precheckThread;
	}

	@Override
	protected UserSetupError handleSetupError(RepositoryException e) throws UserError {
		// Not-found and wrong-type errors get a quick fix on object_name, the visible parameter,
		// because the inherited entry parameter is hidden. Other failures give a generic warning.
		if (e instanceof RepositoryEntryNotFoundException || e instanceof RepositoryEntryWrongTypeException) {
			return new UserSetupError(this, new InvalidRepositoryEntryError(ProcessSetupError.Severity.WARNING, getPortOwner(),
					PARAMETER_NAME, Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_NAME)),
					REPO_ERROR_KEYS.get(e.getClass()), getParameter(PARAMETER_NAME), e.getMessage()));
		}
		return new UserSetupError(this, new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
				getPortOwner(), "repository_access_error", getParameter(PARAMETER_NAME), e.getMessage()));
	}

	@Override
	public IOObject read() throws OperatorException {
		// Copies the visible name into the hidden inherited parameter before delegating to the
		// superclass read.
		setParameter(PARAMETER_REPOSITORY_ENTRY, getParameter(PARAMETER_NAME));
		return super.read();
	}

	/**
	 * Same rules as CustomOpen: a non-empty extension name is required (205), and a missing entry
	 * throws RepositoryException.
	 */
	@Override
	protected IOObjectEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);

		if (extensionName != null && !extensionName.isEmpty()) {
			Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
			IOObjectEntry ioObjectEntry = repository.locateData(location, IOObjectEntry.class,
					true);
			if (ioObjectEntry == null) {
				throw new RepositoryException("Entry not found");
			}

			return ioObjectEntry;
		} else {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Hides the inherited entry parameter so users set only object_name. It stops at the first
		// match.
		for (ParameterType type : types) {
			if (PARAMETER_REPOSITORY_ENTRY.equals(type.getKey())) {
				type.setHidden(true);
				break;
			}
		}

		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME,
				"The custom extension to retrieve from.", ExtensionNameProvider.INSTANCE, false);
		suggestion.setExpert(false);
		types.add(suggestion);

		ParameterTypeString type = new ParameterTypeString(PARAMETER_NAME, "The name of the IOObject to retrieve.", false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
