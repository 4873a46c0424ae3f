// Stand-in for the SolreVex Studio core: the icons that extensions register for repository entries by suffix.
package com.solrevex.repository.gui;

import java.util.Locale;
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
		providers.put(suffix.toLowerCase(Locale.ENGLISH), provider);
	}

	/** The icon's name registered for the suffix of the entry name ("chart.gif"), or null. */
	public String getIconName(String entryName) {
		IconProvider provider = providers.get(OpenBinaryEntryActionRegistry.suffix(entryName));
		return provider == null ? null : provider.getIconName();
	}
}
