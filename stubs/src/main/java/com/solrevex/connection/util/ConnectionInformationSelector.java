// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type):
// a pass-through "connection" port pair and the "connection_entry" parameter naming a stored connection.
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
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;

public class ConnectionInformationSelector {

	public static final String PORT_CONNECTION = "connection";
	public static final String PORT_NAME = PORT_CONNECTION;
	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	private final Operator handler;
	private final String connectionType;
	private InputPort input;
	private OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
		if (handler != null) {
			input = handler.getInputPorts().createPassThroughPort(PORT_CONNECTION);
			output = handler.getOutputPorts().createPassThroughPort(PORT_CONNECTION);
		}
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

	/** The connection at the input port, or null. */
	public ConnectionInformation getConnectionFromPort() {
		if (input != null && input.getAnyDataOrNull() instanceof ConnectionInformationContainerIOObject) {
			return ((ConnectionInformationContainerIOObject) input.getAnyDataOrNull()).getConnectionInformation();
		}
		return null;
	}

	/** Whether a connection is connected to (or was given at) the input port. */
	public boolean isConnectionSpecified() {
		return input != null && (input.isConnected() || input.getRawData() != null);
	}

	/**
	 * The connection at the input port if one arrives there, else the stored connection that the connection_entry
	 * parameter names; refused when its type is not this selector's type.
	 */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformation connection;
		ConnectionInformationContainerIOObject container = input == null ? null
				: input.getDataOrNull(ConnectionInformationContainerIOObject.class);
		if (container != null) {
			connection = container.getConnectionInformation();
		} else {
			String location = handler.isParameterSet(PARAMETER_CONNECTION_ENTRY) ? handler.getParameter(PARAMETER_CONNECTION_ENTRY) : null;
			if (location == null || location.isEmpty()) {
				throw new UserError(handler, "connection.no_connection");
			}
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
		if (connectionType != null && !connectionType.equals(type)) {
			throw new UserError(handler, "connection.mismatched_type", connectionType, type);
		}
		return connection;
	}

	/**
	 * A setup error of the operator when the connection in use is not of this selector's type; null when it is, or when
	 * there is no connection yet.
	 */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		try {
			getConnection();
			return null;
		} catch (UserError e) {
			return "connection.mismatched_type".equals(e.getErrorIdentifier())
					? new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), e.getErrorIdentifier(),
							e.getArguments())
					: null;
		}
	}

	/** The connection at the input goes on to the output, with the input's meta data. */
	public void makeDefaultPortTransformation() {
		handler.getTransformer().addRule(new PassThroughRule(input, output, false));
	}

	/** Hands the connection in use to the output port. */
	public void passDataThrough() throws UserError {
		output.deliver(new ConnectionInformationContainerIOObject(getConnection()));
	}

	/** The connection_entry parameter, shown while no connection arrives at the input port. */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type = new ParameterTypeConnectionLocation(PARAMETER_CONNECTION_ENTRY,
				"The stored connection to use.", selector.getConnectionType());
		type.registerDependencyCondition(new PortConnectedCondition(selector.getHandler(), selector::getInput, true, false));
		types.add(type);
		return types;
	}

	/** A rule that reports an operator's connection of the wrong type, or none, as a setup error. */
	public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
		return () -> {
			ConnectionInformationSelector selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
			if (selector.getInput() != null && selector.getInput().isConnected()) {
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
