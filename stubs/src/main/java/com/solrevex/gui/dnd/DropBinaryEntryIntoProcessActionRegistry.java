// Stand-in for the SolreVex Studio core: what dropping a repository entry of a suffix onto a process does, registered by extensions.
package com.solrevex.gui.dnd;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DropBinaryEntryIntoProcessActionRegistry {

	private static final DropBinaryEntryIntoProcessActionRegistry INSTANCE = new DropBinaryEntryIntoProcessActionRegistry();

	private final Map<String, DropBinaryEntryIntoProcessCallback> callbacks = new ConcurrentHashMap<>();

	private DropBinaryEntryIntoProcessActionRegistry() {}

	public static DropBinaryEntryIntoProcessActionRegistry getInstance() {
		return INSTANCE;
	}

	public void registerCallback(String suffix, DropBinaryEntryIntoProcessCallback callback) {
		callbacks.put(suffix.toLowerCase(Locale.ENGLISH), callback);
	}

	/** The callback registered for the suffix (without the dot), or null. */
	public DropBinaryEntryIntoProcessCallback getCallback(String suffix) {
		return callbacks.get(suffix.toLowerCase(Locale.ENGLISH));
	}
}
