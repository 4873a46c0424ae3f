package com.solrevex.extension.insightshub.generated.api.datalake.model;

/**
 * An import job: its id and status.
 */
public class ImportJobResponse {

	/** The states of a job. */
	public enum StatusEnum {
		SUBMITTED, IN_PROGRESS, SUCCESS, FAILED
	}

	private String id;
	private String name;
	private StatusEnum status;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public StatusEnum getStatus() {
		return status;
	}
}
