/*
 * Singleton handler that ties ClusterModelVisualizerIOObject to its repository entry type and a
 * file suffix for JSON storage. PluginInitModelSimulator registers it for SaaS at startup.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObject;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link ClusterModelVisualizerIOObject}
 */
final class ClusterModelVisualizerIOObjectHandler
	extends JsonStorableIOObjectHandler<ClusterModelVisualizerIOObject, ClusterModelVisualizerIOObjectEntry> {

	/**
	 * Only instance; the private constructor prevents others, and initPlugin registers this one.
	 */
	static final ClusterModelVisualizerIOObjectHandler INSTANCE = new ClusterModelVisualizerIOObjectHandler();

	private ClusterModelVisualizerIOObjectHandler() {

	}

	@Override
	public String getSuffix() {
		// Suffix under which stored objects of this type are named; the string is returned
		// unchanged.
		return "rmclmodvis";
	}

	@Override
	public Class<ClusterModelVisualizerIOObject> getIOOClass() {
		return ClusterModelVisualizerIOObject.class;
	}

	@Override
	public Class<ClusterModelVisualizerIOObjectEntry> getEntryType() {
		return ClusterModelVisualizerIOObjectEntry.class;
	}

}
