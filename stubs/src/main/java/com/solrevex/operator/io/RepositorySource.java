// Stand-in for the SolreVex Studio core: the retrieve operator: delivers the object or the connection stored at a
// repository location.
package com.solrevex.operator.io;

import java.util.List;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class RepositorySource extends Operator {

	public static final String PARAMETER_REPOSITORY_LOCATION = "repository_entry";

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	public RepositorySource(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		String location = getParameterAsString(PARAMETER_REPOSITORY_LOCATION);
		try {
			Entry entry = new RepositoryLocation(location).locateEntry();
			if (entry instanceof ConnectionEntry) {
				outputPort.deliver(new ConnectionInformationContainerIOObject(((ConnectionEntry) entry).getConnectionInformation()));
			} else if (entry instanceof IOObjectEntry) {
				outputPort.deliver(((IOObjectEntry) entry).retrieveData());
			} else {
				throw new UserError(this, 317, location);
			}
		} catch (RepositoryException e) {
			throw new UserError(this, e, 317, location);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "The repository entry to retrieve.", false));
		return types;
	}
}
