// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type): a
// connection input port and its pass-through output, else the operator's repository entry parameter "connection_entry".
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public class ConnectionInformationSelector {

	public static final String PORT_NAME = "connection";

	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	private final Operator handler;
	private final String connectionType;
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
		this.input = handler == null ? null : handler.getInputPorts().createPort(PORT_NAME);
		this.output = handler == null ? null : handler.getOutputPorts().createPort(PORT_NAME);
	}

	public Operator getHandler() {
		return handler;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public InputPort getInput() {
		return input;
	}

	public OutputPort getOutput() {
		return output;
	}

	/** The connection on the input port, or null. */
	public ConnectionInformation getConnectionFromPort() {
		if (input != null && input.getAnyDataOrNull() instanceof ConnectionInformationContainerIOObject) {
			return ((ConnectionInformationContainerIOObject) input.getAnyDataOrNull()).getConnectionInformation();
		}
		return null;
	}

	/**
	 * The selected connection: the one on the input port, else the repository entry that the operator's parameter
	 * "connection_entry" names. It must be of the selector's type (where one is given).
	 */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformation information = getConnectionFromPort();
		if (information == null && handler != null && handler.isParameterSet(PARAMETER_CONNECTION_ENTRY)) {
			String location = handler.getParameterAsString(PARAMETER_CONNECTION_ENTRY);
			try {
				Entry entry = new RepositoryLocation(location).locateEntry();
				if (entry instanceof ConnectionEntry) {
					information = ((ConnectionEntry) entry).getConnectionInformation();
				}
			} catch (RepositoryException e) {
				throw new UserError(handler, e, "connection.missing", location);
			}
		}
		if (information == null) {
			throw new UserError(handler, "connection.missing", PORT_NAME);
		}
		String type = information.getConfiguration().getType();
		if (connectionType != null && !connectionType.equals(type)) {
			throw new UserError(handler, "connection.mismatched_type", type, connectionType);
		}
		return information;
	}

	/** The parameter naming the selected connection's repository entry (used where no connection is on the port). */
	public static java.util.List<com.solrevex.parameter.ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		return java.util.List.of(new com.solrevex.parameter.ParameterTypeRepositoryLocation(PARAMETER_CONNECTION_ENTRY,
				"The connection entry in the repository, where no connection is on the connection port.", true));
	}

	/** The selector's meta data passes from its input to its output; the stand-in has none to pass. */
	public void makeDefaultPortTransformation() {}

	/** Delivers the input connection on the output port. */
	public void passDataThrough() {
		if (output != null) {
			output.deliver(input.getAnyDataOrNull());
		}
	}

	/** The setup check of the operator's connection; the stand-in checks it at run time. */
	public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
		return () -> {};
	}
}
