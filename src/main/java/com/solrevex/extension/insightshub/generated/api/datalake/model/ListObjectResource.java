package com.solrevex.extension.insightshub.generated.api.datalake.model;

/**
 * The answer of a listing: the objects under a path.
 */
public class ListObjectResource {

	private ListObjectResponse objects;

	public ListObjectResponse getObjects() {
		return objects;
	}
}
