package com.solrevex.extension.insightshub.generated.api.assets.model;

/**
 * An asset: its id, name and type id.
 */
public class AssetResource {

	private String assetId;
	private String name;
	private String typeId;

	public String getAssetId() {
		return assetId;
	}

	public String getName() {
		return name;
	}

	public String getTypeId() {
		return typeId;
	}
}
