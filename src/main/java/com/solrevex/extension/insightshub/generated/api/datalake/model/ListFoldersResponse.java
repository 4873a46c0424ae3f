package com.solrevex.extension.insightshub.generated.api.datalake.model;

/**
 * A folder of a listing: its key (path).
 */
public class ListFoldersResponse {

	private String key;

	public String getKey() {
		return key;
	}
}
