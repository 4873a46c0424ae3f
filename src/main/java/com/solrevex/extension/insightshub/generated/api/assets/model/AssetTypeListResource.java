/*
 * One page of asset types read from JSON; the list sits under the key _embedded and page holds the
 * paging numbers.
 */
package com.solrevex.extension.insightshub.generated.api.assets.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of asset types.
 */
public class AssetTypeListResource {

	/**
	 * Null when the JSON has no _embedded object.
	 */
	@SerializedName("_embedded")
	private Embedded embedded;
	private Page page;

	public Embedded getEmbedded() {
		return embedded;
	}

	public Page getPage() {
		return page;
	}

	public static class Embedded {

		private List<AssetTypeResource> assetTypes;

		public List<AssetTypeResource> getAssetTypes() {
			return assetTypes;
		}
	}
}
