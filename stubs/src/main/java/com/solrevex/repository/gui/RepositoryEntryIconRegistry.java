// Stand-in for the SolreVex Studio core: the icons of repository entries by their file suffix.
package com.solrevex.repository.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RepositoryEntryIconRegistry {

	private static final RepositoryEntryIconRegistry INSTANCE = new RepositoryEntryIconRegistry();

	private final Map<String, IconProvider> providers = new ConcurrentHashMap<>();

	private RepositoryEntryIconRegistry() {}

	public static RepositoryEntryIconRegistry getInstance() {
		return INSTANCE;
	}

	public void registerCallback(String suffix, IconProvider provider) {
		providers.put(suffix, provider);
	}

	/** The icon provider of the suffix, or null. */
	public IconProvider getCallback(String suffix) {
		return providers.get(suffix);
	}
}
