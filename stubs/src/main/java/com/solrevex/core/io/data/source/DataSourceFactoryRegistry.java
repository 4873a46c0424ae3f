// Stand-in for the SolreVex Studio core: the registered data source factories by type; the stand-in's core registers "blob" at start.
package com.solrevex.core.io.data.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum DataSourceFactoryRegistry {

	INSTANCE;

	private final Map<String, Object> factories = new ConcurrentHashMap<>(Map.of("blob", "blob"));

	/** The factory of the type, or null while none is registered. */
	public Object lookUp(String type) {
		return factories.get(type);
	}
}
