package com.solrevex.extension.insightshub.generated.api.assets.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A page of an asset's aspects (each as its JSON fields).
 */
public class AspectListResource {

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

		private List<Map<String, Object>> aspects;

		public List<Map<String, Object>> getAspects() {
			return aspects;
		}
	}
}
