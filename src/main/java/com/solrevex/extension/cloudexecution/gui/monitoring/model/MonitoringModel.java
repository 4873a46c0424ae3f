package com.solrevex.extension.cloudexecution.gui.monitoring.model;

import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;
import com.solrevex.tools.AbstractObservable;

import java.util.List;

/**
 * The cloud executions the monitor shows, and the last error in reading them; observers hear of each change.
 */
public class MonitoringModel extends AbstractObservable<MonitoringModel> {

	private volatile List<ExecuteEntry> entries = List.of();
	private volatile String error;

	public List<ExecuteEntry> getEntries() {
		return entries;
	}

	public String getError() {
		return error;
	}

	public void setEntries(List<ExecuteEntry> entries) {
		this.entries = List.copyOf(entries);
		this.error = null;
		fireUpdate(this);
	}

	public void setError(String error) {
		this.error = error;
		fireUpdate(this);
	}

	public void clear() {
		setEntries(List.of());
	}
}
