package com.solrevex.extension.insightshub.generated.api.assets.model;

import java.util.List;
import java.util.Map;

/**
 * An asset as read by its id, with the path of its parents.
 */
public class AssetResourceWithHierarchyPath extends AssetResource {

	private List<Map<String, Object>> hierarchyPath;

	public List<Map<String, Object>> getHierarchyPath() {
		return hierarchyPath;
	}
}
