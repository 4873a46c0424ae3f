// Stand-in for the SolreVex Studio core: what opening a binary repository entry does, registered by extensions per suffix.
package com.solrevex.repository.gui;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenBinaryEntryActionRegistry {

	private static final OpenBinaryEntryActionRegistry INSTANCE = new OpenBinaryEntryActionRegistry();

	private final Map<String, OpenBinaryEntryCallback> callbacks = new ConcurrentHashMap<>();

	private OpenBinaryEntryActionRegistry() {}

	public static OpenBinaryEntryActionRegistry getInstance() {
		return INSTANCE;
	}

	public void registerCallback(String suffix, OpenBinaryEntryCallback callback) {
		callbacks.put(suffix.toLowerCase(Locale.ENGLISH), callback);
	}

	/** The callback registered for the suffix of the entry name ("chart.gif"), or null. */
	public OpenBinaryEntryCallback getCallback(String entryName) {
		return callbacks.get(suffix(entryName));
	}

	static String suffix(String entryName) {
		int dot = entryName == null ? -1 : entryName.lastIndexOf('.');
		return dot < 0 ? "" : entryName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}
}
