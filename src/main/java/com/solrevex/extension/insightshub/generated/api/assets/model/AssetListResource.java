/*
 * One page of assets read from JSON; the list sits under the key _embedded and page holds the
 * paging numbers.
 */
package com.solrevex.extension.insightshub.generated.api.assets.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of assets.
 */
public class AssetListResource {

	/**
	 * Null when the JSON lacks _embedded.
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

		private List<AssetResource> assets;

		public List<AssetResource> getAssets() {
			return assets;
		}
	}
}
