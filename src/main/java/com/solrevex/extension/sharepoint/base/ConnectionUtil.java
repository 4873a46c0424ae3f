package com.solrevex.extension.sharepoint.base;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.ConnectionInformationSelector;

/**
 * Passes an operator's connection on at its connection output port.
 */
public final class ConnectionUtil {

	private ConnectionUtil() {
	}

	/** The connection's meta data goes from the connection input to the connection output. */
	public static void makePortTransformation(ConnectionInformationSelector selector) {
		selector.makeDefaultPortTransformation();
	}

	/** Delivers the connection in use at the connection output. */
	public static void deliverConnection(ConnectionInformationSelector selector, ConnectionInformation connection) {
		selector.getOutput().deliver(new ConnectionInformationContainerIOObject(connection));
	}
}
