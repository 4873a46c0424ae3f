/*
 * A deserialized asset type; each aspect entry carries its own aspect type with variables, and
 * getAspects returns null when the JSON lacks aspects.
 */
package com.solrevex.extension.insightshub.generated.api.assets.model;

import java.util.List;

/**
 * An asset type with its aspects.
 */
public class AssetTypeResource {

	private String id;
	private String name;
	private List<AssetTypeResourceAllOfAspects> aspects;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<AssetTypeResourceAllOfAspects> getAspects() {
		return aspects;
	}
}
