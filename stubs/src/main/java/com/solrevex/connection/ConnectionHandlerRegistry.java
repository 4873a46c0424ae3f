// Stand-in for the SolreVex Studio core: the connection handlers known to the studio, by type.
package com.solrevex.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionHandlerRegistry {

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new ConcurrentHashMap<>();

	/** The version up to which operators read connections of the older kind by name only. */
	public static final com.solrevex.operator.OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new com.solrevex.operator.OperatorVersion(9, 2, 1);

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

	/** The registered types, sorted. */
	public java.util.List<String> getAllTypes() {
		return handlers.keySet().stream().sorted().toList();
	}
}
