// Stand-in for the SolreVex Studio core: the edit GUIs of connection types.
package com.solrevex.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ConnectionGUIRegistry {

	INSTANCE;

	private final Map<String, ConnectionGUIProvider> providers = new ConcurrentHashMap<>();

	public void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	public ConnectionGUIProvider getGUIProvider(String type) {
		return providers.get(type);
	}
}
