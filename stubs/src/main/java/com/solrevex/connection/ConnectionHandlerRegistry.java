// Stand-in for the SolreVex Studio core: the connection handlers known to the studio, by type.
package com.solrevex.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.operator.OperatorVersion;

public final class ConnectionHandlerRegistry {

	/** The last operator version before connections moved to the repository; older processes keep the old parameters. */
	public static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion(9, 2, 999);

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new ConcurrentHashMap<>();

	/** The version up to which operators read connections of the older kind by name only. */

	private ConnectionHandlerRegistry() {}

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the handler for its type and initializes it. */
	public void registerHandler(ConnectionHandler handler) {
		handlers.put(handler.getType(), handler);
		handler.initialize();
	}

	public ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}

	public boolean isTypeKnown(String type) {
		return handlers.containsKey(type);
	}

	/** The registered types, sorted. */
	public java.util.List<String> getAllTypes() {
		return handlers.keySet().stream().sorted().toList();
	}
}
