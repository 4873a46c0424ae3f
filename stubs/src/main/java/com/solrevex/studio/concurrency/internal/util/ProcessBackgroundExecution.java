// Stand-in for the SolreVex Studio core: a process scheduled for a background run, with where it is stored and the state of its run.
package com.solrevex.studio.concurrency.internal.util;

import java.io.IOException;

import com.solrevex.Process;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

public class ProcessBackgroundExecution implements BackgroundExecution {

	private final Process process;
	private final long scheduledTime = System.currentTimeMillis();
	private final ProcessBackgroundExecutionState state = new ProcessBackgroundExecutionState();

	public ProcessBackgroundExecution(Process process) {
		this.process = process;
	}

	/** The process that runs. */
	public Process getProcess() {
		return process;
	}

	public ProcessBackgroundExecutionState getBackgroundExecutionState() {
		return state;
	}

	/** When the run was scheduled (ms since the epoch). */
	public long getScheduledTime() {
		return scheduledTime;
	}

	/** Where the process is stored, or null for an unsaved process. */
	public RepositoryLocation getLocation() {
		return process.getRepositoryLocation();
	}

	/** A copy of the process, read from its XML, tied to no location. */
	public Process getProcessWithoutLocation() {
		try {
			return new Process(process.getXML());
		} catch (IOException | XMLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getName() {
		return getLocation() == null ? "Unsaved process" : getLocation().getName();
	}
}
