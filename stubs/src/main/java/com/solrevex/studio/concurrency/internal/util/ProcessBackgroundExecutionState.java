// Stand-in for the SolreVex Studio core: the state of a background process run (its stage, results, error, running operators and log), observable by its stage.
package com.solrevex.studio.concurrency.internal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;

import com.solrevex.operator.IOObject;
import com.solrevex.tools.AbstractObservable;

public class ProcessBackgroundExecutionState extends AbstractObservable<ProcessBackgroundExecutionState.State> {

	public enum State {
		PENDING, RUNNING, FINISHED, CANCELED, FAILED
	}

	private volatile State state = State.PENDING;
	private volatile List<IOObject> results = Collections.emptyList();
	private volatile Throwable exception;
	private final List<ProcessExecutionStackEntry> stack = new CopyOnWriteArrayList<>();
	private final List<LogRecord> logRecords = new CopyOnWriteArrayList<>();

	public State getState() {
		return state;
	}

	/** Sets the stage and tells the observers. */
	public void setState(State state) {
		this.state = state;
		fireUpdate(state);
	}

	public boolean isStarted() {
		return state != State.PENDING;
	}

	public List<IOObject> getResults() {
		return results;
	}

	public void setResults(List<IOObject> results) {
		this.results = Collections.unmodifiableList(new ArrayList<>(results));
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	/** The operators running now, outermost first. */
	public List<ProcessExecutionStackEntry> getStack() {
		return stack;
	}

	/** The log records of the run so far. */
	public List<LogRecord> getLogRecords() {
		return logRecords;
	}
}
