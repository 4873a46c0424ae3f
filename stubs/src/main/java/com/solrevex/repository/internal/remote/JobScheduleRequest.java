// Stand-in for the SolreVex Studio core: the request that schedules a process on a server's queue.
package com.solrevex.repository.internal.remote;

import java.util.List;
import java.util.Map;

public class JobScheduleRequest {

	private String location;
	private String queueName;
	private String cronExpression;
	private Map<String, String> macros;
	private List<String> inputLocations;
	private List<String> outputLocations;
	private Long startAt;
	private Long endAt;
	private Long maxTTL;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Map<String, String> getMacros() {
		return macros;
	}

	public void setMacros(Map<String, String> macros) {
		this.macros = macros;
	}

	public List<String> getInputLocations() {
		return inputLocations;
	}

	public void setInputLocations(List<String> inputLocations) {
		this.inputLocations = inputLocations;
	}

	public List<String> getOutputLocations() {
		return outputLocations;
	}

	public void setOutputLocations(List<String> outputLocations) {
		this.outputLocations = outputLocations;
	}

	public Long getStartAt() {
		return startAt;
	}

	public void setStartAt(Long startAt) {
		this.startAt = startAt;
	}

	public Long getEndAt() {
		return endAt;
	}

	public void setEndAt(Long endAt) {
		this.endAt = endAt;
	}

	public Long getMaxTTL() {
		return maxTTL;
	}

	public void setMaxTTL(Long maxTTL) {
		this.maxTTL = maxTTL;
	}
}
