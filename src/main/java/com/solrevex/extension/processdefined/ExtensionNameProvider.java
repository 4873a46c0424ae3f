package com.solrevex.extension.processdefined;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.plugin.Plugin;

import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link SuggestionProvider} for extension names from which the custom operators can be loaded. Gathers all installed
 * extensions that depend on this one.
 */
public enum ExtensionNameProvider implements SuggestionProvider<String> {
	INSTANCE;

	/**
	 * Filled on first request and kept until reset(); startup hooks reset it so plugins loaded
	 * later are included.
	 */
	private List<String> cache = null;

	@Override
	public List<String> getSuggestions(Operator op, ProgressListener progressListener) {
		// Locking on INSTANCE keeps fill and reset from interleaving; callers share the cached
		// list itself.
		synchronized (INSTANCE) {
			if (cache == null) {
				cache = getAllCustomPlugins();
			}
			return cache;
		}
	}

	/**
	 * Looks through all installed plugins and filters ones that have a dependency on this extension.
	 *
	 * @return a list of dependent extensions
	 */
	public static List<String> getAllCustomPlugins() {
		// Matches on the full "rmx_" id and returns plugin names, not ids, in the order of
		// getAllPlugins.
		return Plugin.getAllPlugins()
				.stream()
				.filter(p -> p.getPluginDependencies()
						.stream()
						.anyMatch(d -> d.getPluginExtensionId().equals(PluginInitProcessDefinedOperators.FULL_EXTENSION_ID)))
				.map(Plugin::getName)
				.collect(Collectors.toList());
	}

	/**
	 * Resets the cache for extension names
	 */
	void reset() {
		synchronized (INSTANCE) {
			cache = null;
		}
	}
}
