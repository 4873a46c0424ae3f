// Stand-in for the SolreVex Studio core: the host operator that reads a stored object from a repository (its location absolute, or relative to the process).
package com.solrevex.operator.io;

import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class RetrieveOperator extends AbstractReader<IOObject> {

	public static final String PARAMETER_REPOSITORY_ENTRY = "repository_entry";

	public RetrieveOperator(OperatorDescription description) {
		super(description, IOObject.class);
	}

	@Override
	public IOObject read() throws OperatorException {
		RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_ENTRY);
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof IOObjectEntry)) {
				throw new UserError(this, 317, location);
			}
			return ((IOObjectEntry) entry).retrieveData();
		} catch (RepositoryException e) {
			throw new UserError(this, e, 317, location);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_ENTRY, "The stored object to read.", false));
		return types;
	}
}
