package com.solrevex.extension.cloudexecution.job.monitoring.entity;

import com.solrevex.tools.AbstractObservable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Observable record of one cloud execution, filled from the execute endpoint's JSON. Each
 * two-argument setter notifies observers only when fireUpdate is true, and each one-argument
 * setter never notifies.
 */
public class ExecuteEntry extends AbstractObservable<ExecuteEntry>{

	/** The execution ID */
	private String id;
	/** The start date of this execution */
	private String startDate;
	/** The date at which the execution request has been put into the queue, i.e. the submission date. */
	private String submissionDate;

	/**
	 * The time limit (in minutes) for the execution of the job (excluding pending time in the queue). 0 is
	 * interpreted as "no limit".
	 */
	private int executionTimeLimit;
	/** The completion date, may be {@code null} */
	private String completionDate;
	/** The server time stamp of the last server → agent keep alive */
	private String lastKeepAlive;
	private String errorMessage;
	/** Job credit consumption. Acting as an indicator of hanging jobs in the UI. */
	private long creditsConsumed;
	/** Hardware specs of the computing agent on which the job has been executed */
	private String hwSpecs;
	/** Location of the stored process */
	private String processLocation;
	/** if {@code true} the job will be deleted permanently upon completion */
	private boolean deleteJob;

	/** The state of this execution */
	private ExecuteState state;

	/** Results and further information about the execution */
	private ResultLocation[] results;

	private boolean isExpanded;

	/** @return the execution ID */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the execution ID
	 */
	public void setId(String id) {
		// Plain setters stay silent, so filling an entry, for example during JSON parsing, raises
		// no update events.
		setId(id, false);
	}

	/**
	 * @param id
	 *            the execution ID
	 */
	public void setId(String id, boolean fireUpdate) {
		this.id = id;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return the start date */
	public String getStartDate() {
		return startDate;
	}

	@SuppressFBWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "JAXB generated and can never change")
	public String getSubmissionDate() {
		return submissionDate;
	}

	/**
	 * @param startDate
	 *            the start date
	 */
	public void setStartDate(String startDate) {
		setStartDate(startDate, false);
	}

	/**
	 * @param startDate
	 *            the start date
	 */
	public void setStartDate(String startDate, boolean fireUpdate) {
		this.startDate = startDate;
		if(fireUpdate){ fireUpdate(this);}
	}

	/**
	 * Returns the completion date of the the execution. May return {@code null} in case the execution is not
	 * completed yet, finished successfully, or errored. Check {@link ExecuteEntry#getState()}.
	 *
	 * @return the completion date or {@code null}
	 */
	public String getCompletionDate() {
		return completionDate;
	}

	/**
	 * Set the completion date of the execution.
	 *
	 * @param completionDate
	 *            the completion date
	 */
	public void setCompletionDate(String completionDate) {
		setCompletionDate(completionDate, false);
	}

	/**
	 * Set the completion date of the execution.
	 *
	 * @param completionDate
	 *            the completion date
	 */
	public void setCompletionDate(String completionDate, boolean fireUpdate) {
		this.completionDate = completionDate;
		if(fireUpdate){ fireUpdate(this);}
	}

	/**
	 * Returns the server time stamp of the last server → agent keep alive. May return {@code null} in case the execution
	 * is not running.
	 *
	 * @return the last keep alive time stamp or {@code null}
	 */
	public String getLastKeepAlive() {
		return lastKeepAlive;
	}

	/**
	 * Set the server time stamp of the last server → agent keep alive
	 *
	 * @param lastKeepAlive
	 *            the last keep alive time stamp
	 */
	public void setLastKeepAlive(String lastKeepAlive) {
		setLastKeepAlive(lastKeepAlive, false);
	}

	/**
	 * Set the server time stamp of the last server → agent keep alive
	 *
	 * @param lastKeepAlive
	 *            the last keep alive time stamp
	 */
	public void setLastKeepAlive(String lastKeepAlive, boolean fireUpdate) {
		this.lastKeepAlive = lastKeepAlive;
		if(fireUpdate){ fireUpdate(this);}
	}

	/**
	 * Returns the error message; may be {@code null}.
	 *
	 * @return the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the error message.
	 *
	 * @param errorMessage
	 *            the error message
	 */
	public void setErrorMessage(String errorMessage) {
		setErrorMessage(errorMessage, false);
	}

	/**
	 * Sets the error message.
	 *
	 * @param errorMessage
	 *            the error message
	 */
	public void setErrorMessage(String errorMessage, boolean fireUpdate) {
		this.errorMessage = errorMessage;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return the execution state */
	public ExecuteState getState() {
		return state;
	}

	/** @param state set the state */
	public void setState(String state) {
		setState(state, false);
	}

	/** @param state set the state */
	public void setState(String state, boolean fireUpdate) {
		// Null or unknown state text throws IllegalArgumentException before the assignment, so the
		// previous state is kept.
		this.state = ExecuteState.fromString(state);
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return Job credit consumption. Acting as an indicator of hanging jobs. */
	public long getCreditsConsumed() {
		return creditsConsumed;
	}

	/** @param creditsConsumed the job credit consumption */
	public void setCreditsConsumed(long creditsConsumed) {
		setCreditsConsumed(creditsConsumed, false);
	}

	/** @param creditsConsumed the job credit consumption */
	public void setCreditsConsumed(long creditsConsumed, boolean fireUpdate) {
		// A plain field copy with no validation; negative values are stored as given.
		this.creditsConsumed = creditsConsumed;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return The hardware specs of the compute agent this job is running on. */
	public String getHwSpecs() {
		return hwSpecs;
	}

	/** @param hwSpecs The hardware specs of the compute agent this job is running on. */
	public void setHwSpecs(String hwSpecs) {
		setHwSpecs(hwSpecs, false);
	}

	/** @param hwSpecs The hardware specs of the compute agent this job is running on. */
	public void setHwSpecs(String hwSpecs, boolean fireUpdate) {
		this.hwSpecs = hwSpecs;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return the location of the stored process. */
	public String getProcessLocation() {
		return processLocation;
	}

	/** @param processLocation a location for the stored process. */
	public void setProcessLocation(String processLocation) {
		setProcessLocation(processLocation, false);
	}

	/** @param processLocation a location for the stored process. */
	public void setProcessLocation(String processLocation, boolean fireUpdate) {
		this.processLocation = processLocation;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return true if the job will be deleted permanently upon completion. */
	public boolean isDeleteJob() {
		return deleteJob;
	}

	/** @param deleteJob set it to true, will delete the job permanently upon completion. */
	public void setDeleteJob(boolean deleteJob) {
		setDeleteJob(deleteJob, false);
	}

	/** @param deleteJob set it to true, will delete the job permanently upon completion. */
	public void setDeleteJob(boolean deleteJob, boolean fireUpdate) {
		this.deleteJob = deleteJob;
		if(fireUpdate){	fireUpdate(this); }
	}

	/** @return true if zone for this execution is expanded in UI */
	public boolean isExpanded() {
		return isExpanded;
	}

	/** @param isExpanded true if zone for this execution is expanded in UI*/
	public void setExpanded(boolean isExpanded) {
		setExpanded(isExpanded, false);
	}

	/** @param isExpanded true if zone for this execution is expanded in UI*/
	public void setExpanded(boolean isExpanded, boolean fireUpdate) {
		// Expansion is UI state only; it has no effect on what is sent to or read from the server.
		this.isExpanded = isExpanded;
		if(fireUpdate){
			fireUpdate(this);
		}
	}

	/**
	 * Notify all observers registered to this object of the update.
	 */
	public void notifyObservers() {
		// Lets a caller make several silent setter calls and then send a single update.
		fireUpdate(this);
	}

	/** @return the results of the execution */
	@SuppressFBWarnings("EI_EXPOSE_REP")
	public ResultLocation[] getResults() {
		// The array is returned as stored, so changes the caller makes show up in this entry.
		return results;
	}

	/** @param results set the results URLs */
	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public void setResults(ResultLocation[] results) {
		// setResults and setExecutionTimeLimit have no fireUpdate variant, so changing them never
		// notifies observers.
		this.results = results;
	}

	@Override
	public String toString() {
		// submissionDate and executionTimeLimit are left out of this text.
		return "ExecuteEntry [id=" + id + ", startDate=" + startDate + ", completionDate=" + completionDate
				+ ", lastKeepAlive=" + lastKeepAlive + ", errorMessage=" + errorMessage + ", state=" + state
				+ ", creditsConsumed=" + creditsConsumed + ", hwSpecs=" + hwSpecs + ", processLocation=" + processLocation
				+ ", deleteJob=" + deleteJob + ", results=" + Arrays.toString(results) + ", isExpanded=" + isExpanded + "]";
	}

	/**
	 * Minutes, excluding time spent in the queue; 0 means no limit.
	 */
	public int getExecutionTimeLimit() {
		return executionTimeLimit;
	}

	public void setExecutionTimeLimit(int executionTimeLimit) {
		this.executionTimeLimit = executionTimeLimit;
	}
}
