/*
 * Repository entry type that stores and loads ClusterModelVisualizerIOObject as JSON through
 * JsonIOObjectEntry.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * Entry of a stored {@link ClusterModelVisualizerIOObject}.
 */
public class ClusterModelVisualizerIOObjectEntry extends JsonIOObjectEntry<ClusterModelVisualizerIOObject> {

	public ClusterModelVisualizerIOObjectEntry(String name, BasicFolder parent, Class<ClusterModelVisualizerIOObject> dataType) {
		super(name, parent, dataType);
	}
}
