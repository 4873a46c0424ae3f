// Stand-in for the SolreVex Studio core: what opening a repository file of a suffix does.
package com.solrevex.repository.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.repository.BinaryEntry;

public final class OpenBinaryEntryActionRegistry {

	private static final OpenBinaryEntryActionRegistry INSTANCE = new OpenBinaryEntryActionRegistry();

	private final Map<String, OpenBinaryEntryCallback> callbacks = new ConcurrentHashMap<>();

	private OpenBinaryEntryActionRegistry() {}

	public static OpenBinaryEntryActionRegistry getInstance() {
		return INSTANCE;
	}

	public void registerCallback(String suffix, OpenBinaryEntryCallback callback) {
		callbacks.put(suffix, callback);
	}

	/** The callback of the suffix, or null. */
	public OpenBinaryEntryCallback getCallback(String suffix) {
		return callbacks.get(suffix);
	}

	/** Opens the entry with the callback of its suffix; whether there was one. */
	public boolean openEntry(BinaryEntry entry) {
		OpenBinaryEntryCallback callback = callbacks.get(entry.getSuffix());
		if (callback != null) {
			callback.openEntry(entry);
		}
		return callback != null;
	}
}
