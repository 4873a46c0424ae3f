package com.solrevex.extension.insightshub.generated.api.assets.model;

/**
 * An aspect of an asset type: its name and its aspect type (with the variables).
 */
public class AssetTypeResourceAllOfAspects {

	private String name;
	private AspectTypeResource aspectType;

	public String getName() {
		return name;
	}

	public AspectTypeResource getAspectType() {
		return aspectType;
	}

	/** The id of the aspect type. */
	public String getAspectId() {
		return aspectType == null ? null : aspectType.getId();
	}
}
