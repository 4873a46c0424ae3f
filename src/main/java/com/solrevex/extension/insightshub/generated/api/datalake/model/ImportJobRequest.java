package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.util.List;

/**
 * A time series import job: its name, the data lake destination, the aspects and assets, the time range (ISO).
 */
public class ImportJobRequest {

	private String name;
	private String destination;
	private List<String> aspectNames;
	private List<String> assetIds;
	private String from;
	private String to;
	private String subtenantId;

	public void setName(String name) {
		this.name = name;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setAspectNames(List<String> aspectNames) {
		this.aspectNames = aspectNames;
	}

	public void setAssetIds(List<String> assetIds) {
		this.assetIds = assetIds;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setSubtenantId(String subtenantId) {
		this.subtenantId = subtenantId;
	}

	public String getName() {
		return name;
	}
}
