package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.util.List;

/**
 * The paths to sign URLs for, of a subtenant if one is given.
 */
public class GenerateUrlPayload {

	private List<Path> paths;
	private String subtenantId;

	public List<Path> getPaths() {
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}

	public String getSubtenantId() {
		return subtenantId;
	}

	public void setSubtenantId(String subtenantId) {
		this.subtenantId = subtenantId;
	}
}
