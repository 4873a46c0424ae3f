package com.solrevex.extension.insightshub.generated.api.datalake.model;

/**
 * A signed URL of a path.
 */
public class ObjectUrlsInner {

	private String signedUrl;
	private String path;

	public String getSignedUrl() {
		return signedUrl;
	}

	public String getPath() {
		return path;
	}
}
