package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.util.List;

/**
 * The metadata of an object: its name, location, size, last change and tags.
 */
public class ObjectMetaDataResponse {

	private String name;
	private String location;
	private Long size;
	private String lastModified;
	private List<String> tags;

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public Long getSize() {
		return size;
	}

	public String getLastModified() {
		return lastModified;
	}

	public List<String> getTags() {
		return tags;
	}
}
