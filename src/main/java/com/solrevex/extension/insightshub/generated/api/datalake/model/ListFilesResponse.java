package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.math.BigDecimal;

/**
 * A file of a listing: its key (path) and size.
 */
public class ListFilesResponse {

	private String key;
	private BigDecimal contentSize;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public BigDecimal getContentSize() {
		return contentSize;
	}

	public void setContentSize(BigDecimal contentSize) {
		this.contentSize = contentSize;
	}
}
