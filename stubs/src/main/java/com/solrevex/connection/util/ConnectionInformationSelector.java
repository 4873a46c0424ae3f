// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type): a connection input port and its pass-through output port.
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
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
		this.input = handler == null ? null : handler.getInputPorts().createPort("connection");
		this.output = handler == null ? null : handler.getOutputPorts().createPort("connection");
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
		return input != null && (input.isConnected() || input.getRawData() != null);
	}

	/** The connection at the input port. */
	public ConnectionInformation getConnection() throws UserError {
		return input.getData(ConnectionInformationContainerIOObject.class).getConnectionInformation();
	}

	/** Passes the input's meta data to the output at design time. */
	public void makeDefaultPortTransformation() {
		handler.getTransformer().addPassThroughRule(input, output);
	}

	/** Passes the input's connection to the output. */
	public void passDataThrough() {
		output.deliver(input.getRawData());
	}
}
