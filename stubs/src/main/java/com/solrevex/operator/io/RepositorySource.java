// Stand-in for the SolreVex Studio core: the retrieve operator, which delivers a repository entry's object (a stored
// object, or a stored connection as a connection object) at its "output" port.
package com.solrevex.operator.io;

import java.util.List;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class RepositorySource extends AbstractReader<IOObject> {

	public static final String PARAMETER_REPOSITORY_LOCATION = "repository_entry";
	public static final String PARAMETER_REPOSITORY_ENTRY = PARAMETER_REPOSITORY_LOCATION;

	public RepositorySource(OperatorDescription description) {
		super(description, IOObject.class);
	}

	/** The keys of the setup errors of entries that are missing or of another type. */
	protected static final java.util.Map<Class<? extends RepositoryException>, String> REPO_ERROR_KEYS = java.util.Map.of(
			com.solrevex.repository.RepositoryEntryNotFoundException.class, "repository_entry_not_found",
			com.solrevex.repository.RepositoryEntryWrongTypeException.class, "repository_entry_wrong_type");

	@Override
	public IOObject read() throws OperatorException {
		try {
			IOObjectEntry objectEntry = getRepositoryEntry();
			if (objectEntry != null) {
				return objectEntry.retrieveData();
			}
		} catch (RepositoryException e) {
			throw new UserError(this, e, 317, getParameter(PARAMETER_REPOSITORY_LOCATION));
		}
		RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION);
		try {
			Entry entry = location.locateEntry();
			if (entry instanceof ConnectionEntry) {
				return new ConnectionInformationContainerIOObject(((ConnectionEntry) entry).getConnectionInformation());
			}
		} catch (RepositoryException e) {
			throw new UserError(this, e, 317, location);
		}
		throw new UserError(this, 317, location);
	}

	/** The stored object's entry that the parameter names, or null where it names none (a connection, say). */
	protected IOObjectEntry getRepositoryEntry() throws RepositoryException, UserError {
		Entry entry = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION).locateEntry();
		return entry instanceof IOObjectEntry ? (IOObjectEntry) entry : null;
	}

	/** The meta data last made for the output (by the meta data check), or null before the first. */
	protected com.solrevex.operator.ports.metadata.MetaData getCachedMetaData() {
		return getOutputPorts().getPortByName("output").getRawMetaData();
	}

	/** A task that checks the entry's meta data in the background; the stand-in runs none (null). */
	protected com.solrevex.gui.tools.ProgressThread getPrecheckThread() {
		return null;
	}

	/** The setup error of an entry that cannot be read. */
	protected com.solrevex.operator.UserSetupError handleSetupError(RepositoryException e) throws UserError {
		return new com.solrevex.operator.UserSetupError(this, new com.solrevex.operator.SimpleProcessSetupError(
				com.solrevex.operator.ProcessSetupError.Severity.WARNING, getPortOwner(), "repository_access_error",
				getParameter(PARAMETER_REPOSITORY_LOCATION), e.getMessage()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "The repository entry to retrieve.", false));
		return types;
	}
}
