// Stand-in for the SolreVex Studio core: objects that a process keeps under names, beyond single operator runs.
package com.solrevex.operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOObjectCache {

	private final Map<String, IOObject> objects = new ConcurrentHashMap<>();

	/** The object stored under the name, or null. */
	public IOObject get(String key) {
		return objects.get(key);
	}

	/** Stores the object under the name (null removes it). */
	public void store(String key, IOObject object) {
		if (object == null) {
			objects.remove(key);
		} else {
			objects.put(key, object);
		}
	}

	public void clear() {
		objects.clear();
	}
}
