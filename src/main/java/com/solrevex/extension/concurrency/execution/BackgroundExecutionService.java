/*
 * Runs submitted processes on a fixed pool of daemon threads sized by the number of parallel
 * processes the licence allows. Each run writes into its execution's state: its log records, the
 * stack of operators in progress, and then its results or exception and final state. The execution
 * serves as the shared key. executions holds it until removeProcessExecution; futures holds it
 * only while its task is queued or running; stopped marks stop requests that a task checks before
 * it starts. Listeners hear of each execution that is added or removed.
 */
package com.solrevex.extension.concurrency.execution;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionService;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecutionServiceListener;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;
import com.solrevex.studio.concurrency.internal.util.ProcessExecutionStackEntry;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Runs processes in the background on a pool of as many threads as parallel processes are allowed
 * (none without a licence allowing any: then every run is refused), and keeps their executions until
 * they are removed.
 */
public class BackgroundExecutionService implements ConcurrencyExecutionService {

	private final ExecutorService pool;
	/**
	 * Copy-on-write lists, so getExecutions and the listener calls can iterate while other threads
	 * add or remove entries.
	 */
	private final List<BackgroundExecution> executions = new CopyOnWriteArrayList<>();
	private final List<BackgroundExecutionServiceListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<ProcessBackgroundExecution, Future<?>> futures = new ConcurrentHashMap<>();
	private final Map<ProcessBackgroundExecution, Boolean> stopped = new ConcurrentHashMap<>();

	public BackgroundExecutionService() {
		AtomicInteger count = new AtomicInteger();
		int allowed = ThreadParameterProvider.getNumberOfAllowedParallelProcesses();
		// where the licence allows no process in the background there is no pool, and runs are refused
		pool = allowed < 1 ? null : Executors.newFixedThreadPool(allowed, r -> {
			// Threads are named background-execution-1, -2 and so on, and are daemons, so queued
			// runs do not keep the JVM alive.
			Thread thread = new Thread(r, "background-execution-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	public ProcessBackgroundExecution executeProcess(Process process) throws UserError {
		if (pool == null) {
			throw new UserError(null, "background_executions.not_allowed");
		}
		ProcessBackgroundExecution execution = new ProcessBackgroundExecution(process);
		executions.add(execution);
		// Listeners hear of the execution before its task is submitted, so the added event comes
		// before any state change the task makes.
		listeners.forEach(l -> l.processAdded(execution));
		futures.put(execution, pool.submit(() -> run(execution)));
		return execution;
	}

	private void run(ProcessBackgroundExecution execution) {
		ProcessBackgroundExecutionState state = execution.getBackgroundExecutionState();
		// A stop requested before this task began takes effect here, and the process never starts.
		if (stopped.containsKey(execution)) {
			state.setState(State.CANCELED);
			return;
		}
		Process process = execution.getProcess();
		long thread = Thread.currentThread().getId();
		Handler log = new Handler() {

			@Override
			public void publish(LogRecord record) {
				// The handler sits on the root logger that all runs share, so only records logged
				// on this worker thread are kept. Records from any other thread, including other
				// background runs, are skipped.
				if (record.getLongThreadID() == thread) {
					state.getLogRecords().add(record);
				}
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		ProcessListener stack = new ProcessListener() {

			@Override
			public void processStarts(Process p) {}

			@Override
			public void processStartedOperator(Process p, Operator operator) {
				state.getStack().add(new ProcessExecutionStackEntry(operator.getName(), operator.getApplyCount(), System.currentTimeMillis()));
			}

			@Override
			public void processFinishedOperator(Process p, Operator operator) {
				List<ProcessExecutionStackEntry> entries = state.getStack();
				// Searches from the top of the stack, so when the same operator name appears more
				// than once, the most recent entry is removed.
				for (int i = entries.size() - 1; i >= 0; i--) {
					if (entries.get(i).getOperatorName().equals(operator.getName())) {
						entries.remove(i);
						break;
					}
				}
			}

			@Override
			public void processEnded(Process p) {}
		};
		LogService.getRoot().addHandler(log);
		process.getRootOperator().addProcessListener(stack);
		state.setState(State.RUNNING);
		try {
			state.setResults(new ArrayList<>(process.run().asList()));
			state.setState(State.FINISHED);
		} catch (ProcessStoppedException e) {
			state.setException(e);
			state.setState(State.CANCELED);
		} catch (OperatorException | RuntimeException e) {
			state.setException(e);
			state.setState(State.FAILED);
		} finally {
			// Detaching the listener and the handler stops them collecting for later runs on the
			// same process or thread. The stack is emptied because no operator is running any
			// more.
			process.getRootOperator().removeProcessListener(stack);
			LogService.getRoot().removeHandler(log);
			state.getStack().clear();
			futures.remove(execution);
		}
	}

	@Override
	public List<BackgroundExecution> getExecutions() {
		return new ArrayList<>(executions);
	}

	@Override
	public void addListener(BackgroundExecutionServiceListener listener) {
		listeners.add(listener);
	}

	/** A pending execution is cancelled; a running one is asked to stop at its next operator. */
	@Override
	public void stopProcessExecution(ProcessBackgroundExecution execution) {
		// The mark is set first, so a task that starts before the cancel below still sees it and
		// ends as CANCELED without running.
		stopped.put(execution, true);
		Future<?> future = futures.get(execution);
		// cancel(false) does not interrupt a thread that is already running the task.
		if (execution.getBackgroundExecutionState().getState() == State.PENDING && future != null && future.cancel(false)) {
			futures.remove(execution);
			execution.getBackgroundExecutionState().setState(State.CANCELED);
		}
		// Called in every case, so a run that has already started is asked to stop as well.
		execution.getProcess().stop();
	}

	@Override
	public void removeProcessExecution(ProcessBackgroundExecution execution) {
		// Only an execution still in the list is removed and announced, so a second call does
		// nothing. This method does not stop the process.
		if (executions.remove(execution)) {
			futures.remove(execution);
			stopped.remove(execution);
			listeners.forEach(l -> l.processRemoved(execution));
		}
	}
}
