// Stand-in for the SolreVex Studio core: what dropping a file of a suffix onto a process does, registered by extensions.
package com.solrevex.gui.dnd;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DropFileIntoProcessActionRegistry {

	private static final DropFileIntoProcessActionRegistry INSTANCE = new DropFileIntoProcessActionRegistry();

	private final Map<String, DropFileIntoProcessCallback> callbacks = new ConcurrentHashMap<>();

	private DropFileIntoProcessActionRegistry() {}

	public static DropFileIntoProcessActionRegistry getInstance() {
		return INSTANCE;
	}

	public void registerCallback(String suffix, DropFileIntoProcessCallback callback) {
		callbacks.put(suffix.toLowerCase(Locale.ENGLISH), callback);
	}

	/** The callback registered for the suffix (without the dot), or null. */
	public DropFileIntoProcessCallback getCallback(String suffix) {
		return callbacks.get(suffix.toLowerCase(Locale.ENGLISH));
	}
}
