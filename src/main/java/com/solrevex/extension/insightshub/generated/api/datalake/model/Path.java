package com.solrevex.extension.insightshub.generated.api.datalake.model;

/**
 * A path of an object to sign a URL for.
 */
public class Path {

	private String path;

	public Path path(String path) {
		this.path = path;
		return this;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
