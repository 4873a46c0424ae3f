// Stand-in for the SolreVex Studio core: the configuration panels of value provider types; a type without one gets the default panel.
package com.solrevex.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ValueProviderGUIRegistry {

	INSTANCE;

	private final Map<String, ValueProviderGUIProvider> providers = new ConcurrentHashMap<>();

	public void registerGUIProvider(ValueProviderGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	public ValueProviderGUIProvider getGUIProvider(String type) {
		return providers.getOrDefault(type, new DefaultValueProviderGUI());
	}
}
