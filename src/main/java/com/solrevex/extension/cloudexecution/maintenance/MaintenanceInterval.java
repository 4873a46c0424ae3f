package com.solrevex.extension.cloudexecution.maintenance;

/**
 * A scheduled maintenance of the cloud (epoch milliseconds).
 */
public class MaintenanceInterval {

	private long startTime;
	private long endTime;
	private String description;

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getDescription() {
		return description;
	}

}
