// Stand-in for the SolreVex Studio core: the IOObject classes that may be read back from JSON documents.
package com.solrevex.repository.versioned;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JsonStorableIOObjectResolver {

	public static final JsonStorableIOObjectResolver INSTANCE = new JsonStorableIOObjectResolver();

	private final Map<String, Class<? extends JsonStorableIOObject>> classes = new ConcurrentHashMap<>();

	private JsonStorableIOObjectResolver() {}

	public void register(Class<? extends JsonStorableIOObject> ioObjectClass) {
		classes.put(ioObjectClass.getName(), ioObjectClass);
	}

	/** The registered class of that name, or null. */
	public Class<? extends JsonStorableIOObject> resolve(String className) {
		return classes.get(className);
	}
}
