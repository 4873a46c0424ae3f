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

	@Override
	public IOObject read() throws OperatorException {
		RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION);
		try {
			Entry entry = location.locateEntry();
			if (entry instanceof ConnectionEntry) {
				return new ConnectionInformationContainerIOObject(((ConnectionEntry) entry).getConnectionInformation());
			} else if (entry instanceof IOObjectEntry) {
				return ((IOObjectEntry) entry).retrieveData();
			}
		} catch (RepositoryException e) {
			throw new UserError(this, e, 317, location);
		}
		throw new UserError(this, 317, location);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "The repository entry to retrieve.", false));
		return types;
	}
}
