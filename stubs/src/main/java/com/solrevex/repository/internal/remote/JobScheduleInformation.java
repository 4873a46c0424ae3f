// Stand-in for the SolreVex Studio core: a server's answer to a scheduled or started job (the schedule and its id).
package com.solrevex.repository.internal.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobScheduleInformation extends JobScheduleRequest {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
