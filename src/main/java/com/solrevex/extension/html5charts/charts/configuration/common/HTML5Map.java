package com.solrevex.extension.html5charts.charts.configuration.common;

/**
 * A map the charts can draw: its category (e.g. a continent), its reference key, the key that joins data rows to its
 * areas and the path of its resource.
 */
public class HTML5Map {

	private final String category;
	private final String referenceKey;
	private final String joinKey;
	private final String resourcePath;

	public HTML5Map(String category, String referenceKey, String joinKey, String resourcePath) {
		this.category = category;
		this.referenceKey = referenceKey;
		this.joinKey = joinKey;
		this.resourcePath = resourcePath;
	}

	public String getCategory() {
		return category;
	}

	public String getReferenceKey() {
		return referenceKey;
	}

	public String getJoinKey() {
		return joinKey;
	}

	public String getResourcePath() {
		return resourcePath;
	}
}
