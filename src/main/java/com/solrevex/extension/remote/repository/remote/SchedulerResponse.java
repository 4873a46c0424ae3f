package com.solrevex.extension.remote.repository.remote;

import java.util.Date;

/**
 * Holds information about a server's response to a scheduler request
 */
public class SchedulerResponse {

	private final Date firstExecution;
	private final String jobId;

	/**
	 * Both values are stored as given. Neither is checked for null, and the date is not copied.
	 */
	public SchedulerResponse(Date firstExecution, String jobId) {
		this.firstExecution = firstExecution;
		this.jobId = jobId;
	}

	/**
	 * Gets the first scheduled execution time.
	 *
	 * @return the date of the first execution
	 */
	public Date getFirstExecution() {
		return firstExecution;
	}

	/**
	 * Get job id
	 *
	 * @return job id
	 */
	public String getJobId() {
		return jobId;
	}
}
