/*
 * Retrieves an IOObject from the hidden repository of a named custom extension, using two string
 * parameters in place of the base class's repository_entry. getRepositoryEntry turns the extension
 * name into a repository via RepositoryUtils and locates object_name in it. read copies
 * object_name into the hidden repository_entry parameter before delegating to RepositorySource. A
 * background precheck fetches the entry's metadata and re-runs the metadata transformation when
 * needed. Setup errors are reported as warnings.
 */
package com.solrevex.extension.processdefined.operator;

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
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;

import java.util.Collections;
import java.util.List;

/**
 * A modification of {@link com.solrevex.operator.io.RepositorySource} Retrieve that is also able to get objects from hidden
 * custom extension repositories.
 */
public class CustomRetrieve extends RepositorySource {
	/**
	 * The entry for the object that is retrieved
	 */
	public static final String PARAMETER_NAME = "object_name";

	/**
	 * The name of the extension that contains the object
	 */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	public CustomRetrieve(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ProgressThread getPrecheckThread() {
		ProgressThread precheckThread = new ProgressThread("RepositorySource.precheck_metadata", false, getName()) {

			@Override
			public void run() {
				// Declared before the try so that the catch blocks can see how far the task got
				// before a failure.
				String repoLocationParam = null;
				String extensionParam = null;
				boolean wasBrokenBefore = false;
				String unreplacedParameter = null;
				try {
					repoLocationParam = getParameter(PARAMETER_NAME);
					extensionParam = getParameter(PARAMETER_EXTENSION_NAME);
					// Read straight from the parameter set rather than through getParameter; this
					// raw value is what gets written back before each transformMetaData.
					unreplacedParameter = getParameters().getParameter(PARAMETER_NAME);
					// Counts as broken when nothing is cached, or when the cache only knows the
					// generic IOObject class.
					wasBrokenBefore = getCachedMetaData() == null
							|| IOObject.class.equals(getCachedMetaData().getObjectClass());
					checkCancelled();
					// Throws UserError for an empty extension name and RepositoryException when
					// the entry is missing; both are handled by the catch blocks below.
					IOObjectEntry entry = getRepositoryEntry();
					entry.retrieveMetaData();
					checkCancelled();
					// Re-transforms only if the earlier metadata was unusable; otherwise the
					// cached result stands.
					if (wasBrokenBefore) {
						// now transform meta data of the repository entry if it wasn't cached before
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (RepositoryException e) {
					checkCancelled();
					// meta data was fine before, so transform it again with the original parameter
					if (!wasBrokenBefore && repoLocationParam != null && extensionParam != null) {
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (UserError userError) {
					// user errors are ignored here
				}
			}
		};
		precheckThread.addDependency("AbstractReader.transform_metadata");
		precheckThread.setIndeterminate(true);
		return precheckThread;
	}

	@Override
	protected UserSetupError handleSetupError(RepositoryException e) throws UserError {
		// Missing or wrongly typed entries get an error with a quick fix pointing at object_name
		// and a message key looked up by exception class. Every other repository failure becomes a
		// generic "repository_access_error". Both are warnings.
		if (e instanceof RepositoryEntryNotFoundException || e instanceof RepositoryEntryWrongTypeException) {
			return new UserSetupError(this, new InvalidRepositoryEntryError(ProcessSetupError.Severity.WARNING,
					getPortOwner(), PARAMETER_NAME, Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_NAME)), REPO_ERROR_KEYS.get(e.getClass()), getParameter(PARAMETER_NAME), e.getMessage()));
		}
		return new UserSetupError(this, new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "repository_access_error", getParameter(PARAMETER_NAME), e.getMessage()));
	}

	@Override
	public IOObject read() throws OperatorException {
		// To reuse the RepositorySource functionality we set the superclass's "repository_entry" parameter to the value of "object_name"
		setParameter("repository_entry", getParameter(PARAMETER_NAME));
		return super.read();
	}

	@Override
	protected IOObjectEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);
		// Only the extension name is validated here; an empty object_name is left to locateData.
		if (extensionName == null || extensionName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}

		Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
		IOObjectEntry ioObjectEntry = repository.locateData(location, IOObjectEntry.class, true);
		if (ioObjectEntry == null) {
			// A null lookup is turned into a RepositoryException, so callers treat it like any
			// other repository failure.
			throw new RepositoryException("Entry not found");
		}
		return ioObjectEntry;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Hide the superclass's "repository_entry" parameter in favor of "object_name"
		for (ParameterType type : types) {
			// Only the first repository_entry type is hidden; the loop stops there.
			if ("repository_entry".equals(type.getKey())) {
				type.setHidden(true);
				break;
			}
		}
		// Both new parameters are appended after all inherited types, extension_name first.
		ParameterTypeString type = new ParameterTypeString(PARAMETER_EXTENSION_NAME,
				"The custom extension to retrieve from.", false);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_NAME,
				"The name of the IOObject to retrieve.", false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
