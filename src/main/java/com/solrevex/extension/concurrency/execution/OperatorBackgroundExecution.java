package com.solrevex.extension.concurrency.execution;

import com.solrevex.Process;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tasks an operator of a process runs in parallel in the background.
 */
public class OperatorBackgroundExecution implements BackgroundExecution {

	/** One task of the operator: which application of it, and the state of its run. */
	public static class OperatorBackgroundTask {

		public final int applyCount;
		private final ProcessBackgroundExecutionState state = new ProcessBackgroundExecutionState();

		public OperatorBackgroundTask(int applyCount) {
			this.applyCount = applyCount;
		}

		public ProcessBackgroundExecutionState getState() {
			return state;
		}
	}

	private final Process parentProcess;
	private final String parentOperatorName;
	private final List<OperatorBackgroundTask> tasks = new CopyOnWriteArrayList<>();

	public OperatorBackgroundExecution(Process parentProcess, String parentOperatorName) {
		this.parentProcess = parentProcess;
		this.parentOperatorName = parentOperatorName;
	}

	public List<OperatorBackgroundTask> getTasks() {
		return tasks;
	}

	public Process getParentProcess() {
		return parentProcess;
	}

	public String getParentOperatorName() {
		return parentOperatorName;
	}

	@Override
	public String getName() {
		return parentOperatorName;
	}
}
