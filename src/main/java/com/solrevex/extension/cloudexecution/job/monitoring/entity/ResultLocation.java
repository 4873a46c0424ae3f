package com.solrevex.extension.cloudexecution.job.monitoring.entity;

/**
 * Where a cloud job stored one of its results.
 */
public class ResultLocation {

	private String location;

	public String getLocation() {
		return location;
	}

}
