// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type):
// a connection input and output port, and a parameter naming a stored connection for when the input is unconnected.
package com.solrevex.connection.util;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;

public class ConnectionInformationSelector {

	/** The parameter naming the repository location of a stored connection. */
	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	/** The name of the connection input and output port. */
	public static final String PORT_NAME = "connection";

	private final Operator handler;
	private final String connectionType;
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
		this.input = handler.getInputPorts().createPort(PORT_NAME, ConnectionInformationContainerIOObject.class);
		this.output = handler.getOutputPorts().createPort(PORT_NAME);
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

	/** Whether the operator must get a connection. */
	protected boolean portMandatory() {
		return true;
	}

	/** Whether a connection is connected to (or was given at) the input port. */
	public boolean isConnectionSpecified() {
		return input.isConnected() || input.getRawData() != null;
	}

	/** The connection's meta data passes from the input to the output port. */
	public void makeDefaultPortTransformation() {
		handler.getTransformer().addPassThroughRule(input, output);
	}

	/**
	 * The connection on the input port, else the one stored at the location of the connection entry parameter; it
	 * must be of the selector's type.
	 */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformation connection;
		ConnectionInformationContainerIOObject container = input.getDataOrNull(ConnectionInformationContainerIOObject.class);
		if (container != null) {
			connection = container.getConnectionInformation();
		} else {
			String location = handler.getParameterAsString(PARAMETER_CONNECTION_ENTRY);
			try {
				Entry entry = handler.getParameterAsRepositoryLocation(PARAMETER_CONNECTION_ENTRY).locateEntry();
				if (!(entry instanceof ConnectionEntry)) {
					throw new UserError(handler, 317, location);
				}
				connection = ((ConnectionEntry) entry).getConnectionInformation();
			} catch (RepositoryException e) {
				throw new UserError(handler, e, 317, location);
			}
		}
		String type = connection.getConfiguration().getType();
		if (!connectionType.equals(type)) {
			throw new UserError(handler, "connection.wrong_type", type, connectionType);
		}
		return connection;
	}

	/** Delivers the connection of the input port to the output port. */
	public void passDataThrough() {
		output.deliver(input.getAnyDataOrNull());
	}

	/** The parameter naming a stored connection, needed only while the connection input is unconnected. */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_CONNECTION_ENTRY, "The stored connection to use.", true));
		return types;
	}

	/** A rule that reports, as a setup error, an operator without a usable connection while its input is unconnected. */
	public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
		return () -> {
			ConnectionInformationSelector selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
			if (selector.getInput().isConnected()) {
				return;
			}
			try {
				selector.getConnection();
			} catch (UserError e) {
				operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
						e.getErrorIdentifier(), e.getArguments()));
			}
		};
	}
}
