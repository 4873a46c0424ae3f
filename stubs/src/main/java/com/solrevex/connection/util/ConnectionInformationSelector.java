// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type):
// a pass-through "connection" port pair and the "connection_entry" parameter naming a stored connection.
package com.solrevex.connection.util;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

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

	/** A selector over the given ports (either may be null); the handler (an operator) holds the parameters. */
	public ConnectionInformationSelector(InputPort input, OutputPort output, ParameterHandler handler, String connectionType) {
		this.handler = (Operator) handler;
		this.connectionType = connectionType;
		this.input = input;
		this.output = output;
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

	/** The key of the parameter that names a stored connection. */
	public String getParameterKey() {
		return PARAMETER_CONNECTION_ENTRY;
	}

	/** The meta data of the connection in use (see {@link #getMetaDataOrThrow()}), or null where it cannot be read. */
	public ConnectionInformationMetaData getMetaData() {
		try {
			return getMetaDataOrThrow();
		} catch (RepositoryException e) {
			return null;
		}
	}

	/** The meta data of the connection at the input port, else of the stored one the parameter names; null if none. */
	public ConnectionInformationMetaData getMetaDataOrThrow() throws RepositoryException {
		ConnectionInformation connection = getConnectionFromPort();
		if (connection == null) {
			Entry entry;
			try {
				if (!handler.isParameterSet(getParameterKey())) {
					return null;
				}
				entry = handler.getParameterAsRepositoryLocation(getParameterKey()).locateEntry();
			} catch (UserError e) {
				return null;
			}
			if (!(entry instanceof ConnectionEntry)) {
				return null;
			}
			connection = ((ConnectionEntry) entry).getConnectionInformation();
		}
		return new ConnectionInformationMetaData(connection.getConfiguration());
	}

	/** The setup error of a connection of another type than this selector's, or null. */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		ConnectionInformationMetaData metaData = getMetaData();
		if (connectionType == null || metaData == null || metaData.getConnectionType() == null) {
			return null;
		}
		ProcessSetupError additionalChecks = performAdditionalConnectionChecks(operator, metaData.getConnectionType());
		if (additionalChecks != null) {
			return additionalChecks;
		}
		return connectionType.equals(metaData.getConnectionType()) ? null
				: createProcessSetupError(operator, "connection.mismatched_type", connectionType, metaData.getConnectionType());
	}

	/** Checks of a connection of the type in use beside its type; none by default. */
	protected ProcessSetupError performAdditionalConnectionChecks(Operator operator, String connectionTypeUsed) {
		return null;
	}

	protected ProcessSetupError createProcessSetupError(Operator operator, String errorKey, Object... i18nArgs) {
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), errorKey, i18nArgs);
	}

	/** The parameters selecting a connection of the type, as a connection adapter handler makes them. */
	public List<ParameterType> getConnectionParameterTypes(Operator operator, String typeId, ParameterTypeConfigurable oldParameter) {
		return ConnectionAdapterHandler.getConnectionParameters(operator, typeId, oldParameter);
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
