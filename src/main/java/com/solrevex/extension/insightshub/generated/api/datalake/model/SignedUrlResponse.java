package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.util.List;

/**
 * The signed URLs of the paths asked for.
 */
public class SignedUrlResponse {

	private List<ObjectUrlsInner> objectUrls;

	public List<ObjectUrlsInner> getObjectUrls() {
		return objectUrls;
	}
}
