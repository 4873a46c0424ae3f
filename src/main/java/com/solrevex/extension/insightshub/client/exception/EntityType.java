/*
 * The kinds of platform resource named in not-found messages. Each constant carries the readable
 * label that InsightsNotFoundException puts before " not found: ".
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * The kinds of resource a {@link InsightsNotFoundException} names.
 */
public enum EntityType {

	ASSET("Asset"), ASSET_TYPE("Asset type"), ASPECT("Aspect"), ASPECTS("Aspects"), ASPECT_TYPE("Aspect type"),
	DATA_LAKE_FILE("Data lake file"), TIME_SERIES("Time series"), IMPORT_JOB("Import job");

	private final String label;

	EntityType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
