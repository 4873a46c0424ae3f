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
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;

import java.util.Collections;
import java.util.List;

/**
 * Subclass of {@link RepositorySource} to vanilla Retrieve. The only difference between the two is,
 * that the current class retrieves an IOObject from this custom extension folder,
 * while the vanilla operator retrieves an IOObject from any repository location.
 */
public class CustomRetrieve extends RepositorySource {

	/** The parameter name for "Where is the object located in the repository?" */
	public static final String PARAMETER_NAME = "object_name";
	/** The parameter name for the custom extension to retrieve the object from. */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	/**
	 * Creates a new CustomRetrieve operator object.
	 * 
	 * @param description
	 *            the description of the operator
	 */
	public CustomRetrieve(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ProgressThread getPrecheckThread() {
		// role of the overridden method is to hide non-existing entries from previous runs while
		// still leaving transitory errors visible. We cannot distinguish this here and just assume
		// that errors that occur with a non-empty parameters where the entry still managed to be
		// found the first time around (or does not exist at all) will also be transitory.
		ProgressThread precheckThread = new ProgressThread("RepositorySource.precheck_metadata", false, getName()) {

			public void run() {
				String repoLocationParam = null;
				String extensionParam = null;
				// The default of false means that a UserError thrown while reading parameters,
				// such as an empty extension name, ends the check without any transform.
				boolean wasBrokenBefore = false;
				String unreplacedParameter = null;
				try {
					repoLocationParam = getParameter(PARAMETER_NAME);
					extensionParam = getParameter(PARAMETER_EXTENSION_NAME);
					// The stored value, as opposed to the getParameter result. This value is the
					// one written back before transforming.
					unreplacedParameter = getParameters().getParameter(PARAMETER_NAME);
					// Meta data counts as broken when nothing is cached or only the generic
					// IOObject class is known.
					wasBrokenBefore = getCachedMetaData() == null || IOObject.class.equals(getCachedMetaData().getObjectClass());
					checkCancelled();

					// Reading the meta data proves the entry is usable. Any repository failure
					// goes to the catch below.
					IOObjectEntry entry = getRepositoryEntry();
					entry.retrieveMetaData();
					checkCancelled();

					// Re-transform only when the cached state was broken. A working state is left
					// alone.
					if (wasBrokenBefore) {
						// no repo read error, so get the proper MD
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (RepositoryException e) {
					checkCancelled();

					// An entry that worked before but now fails is re-transformed so that its
					// error shows. The non-null checks mean both parameters were read before the
					// failure.
					if (!wasBrokenBefore && repoLocationParam != null && extensionParam != null) {
						// exception was because of invalid entry -> transform and keep exception
						setParameter(PARAMETER_NAME, unreplacedParameter);
						transformMetaData();
					}
				} catch (UserError e) {
					// ignore
				}
			}
		};
		// Runs after the meta data transformation thread.
		precheckThread.addDependency("AbstractReader.transform_metadata");
		precheckThread.setIndeterminate(true);
		return precheckThread;
	}

	@Override
	protected UserSetupError handleSetupError(RepositoryException e) throws UserError {
		// Not-found and wrong-type errors get a quick fix pointing at object_name. Any other
		// repository error becomes a generic access warning.
		if (e instanceof RepositoryEntryNotFoundException || e instanceof RepositoryEntryWrongTypeException) {
			return new UserSetupError(this, new InvalidRepositoryEntryError(ProcessSetupError.Severity.WARNING, getPortOwner(), PARAMETER_NAME,
					Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_NAME)), REPO_ERROR_KEYS.get(e.getClass()),
					getParameter(PARAMETER_NAME), e.getMessage()));
		} else {
			return new UserSetupError(this, new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "repository_access_error",
					getParameter(PARAMETER_NAME), e.getMessage()));
		}
	}

	@Override
	public IOObject read() throws OperatorException {
		// set the parameter to honor the normal output of the parent operator
		setParameter("repository_entry", getParameter(PARAMETER_NAME));
		return super.read();
	}

	/**
	 * Retrieve the custom extension repository and retrieve the repository entry.
	 * 
	 * @return the {@link IOObjectEntry} to be retrieved
	 * @throws RepositoryException
	 *             in case the repository or its entry couldn't be retrieved
	 * @throws UserError
	 *             in case the custom extension location parameter is empty
	 */
	protected IOObjectEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);
		if (extensionName == null || extensionName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
		Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
		// Unlike CustomOpen and CustomExecuteProcess, locateData is called with true here.
		IOObjectEntry ioObjectEntry = repository.locateData(location, IOObjectEntry.class, true);
		if (ioObjectEntry == null) {
			throw new RepositoryException("Entry not found");
		}
		return ioObjectEntry;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// hide the repository_entry parameter, the entry is taken from the extension repository instead
		for (ParameterType type : types) {
			if ("repository_entry".equals(type.getKey())) {
				// Hidden rather than removed, so the parameter still exists for read() to fill.
				type.setHidden(true);
				break;
			}
		}
		// create a parameter for the custom extension to retrieve the object from
		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME, "The custom extension to retrieve from.",
				ExtensionNameProvider.INSTANCE, false);
		suggestion.setExpert(false);
		types.add(suggestion);

		// create a parameter for the object to extract
		ParameterTypeSuggestion type = new ParameterTypeSuggestion(PARAMETER_NAME, "The name of the IOObject to retrieve.",
				RepositoryObjectSuggestionProvider.INSTANCE, false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
