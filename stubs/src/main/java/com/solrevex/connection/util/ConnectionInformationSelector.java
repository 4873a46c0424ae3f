// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type).
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ConnectionInformationSelector {

	private final Operator handler;
	private final String connectionType;
	private InputPort input;
	private OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
	}

	/** The operator's "connection" input port (made on first use). */
	public InputPort getInput() {
		if (input == null) {
			input = handler.getInputPorts().createPort("connection");
		}
		return input;
	}

	/** The operator's "connection" output port (made on first use), where the connection is passed on. */
	public OutputPort getOutput() {
		if (output == null) {
			output = handler.getOutputPorts().createPort("connection");
		}
		return output;
	}

	/** The connection at the input port; a UserError where none came in. */
	public ConnectionInformation getConnection() throws UserError {
		return getInput().getData(ConnectionInformationContainerIOObject.class).getConnectionInformation();
	}

	/** Delivers the connection that came in at the output port. */
	public void passDataThrough() {
		getOutput().deliver(getInput().getAnyDataOrNull());
	}

	public Operator getHandler() {
		return handler;
	}

	public String getConnectionType() {
		return connectionType;
	}
}
