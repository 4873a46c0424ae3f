// Stand-in for the SolreVex Studio core: a background task named by a GUI bundle key; here each runs on a thread of its own.
package com.solrevex.gui.tools;

public abstract class ProgressThread implements Runnable {

	private final String i18nKey;
	private Thread thread;

	public ProgressThread(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	/** The stand-in shows no progress dialog, so whether one would be shown makes no difference. */
	public ProgressThread(String i18nKey, boolean showDialog) {
		this(i18nKey);
	}

	/** As (key, showDialog); the argument fills the task's label, which the stand-in does not show. */
	public ProgressThread(String i18nKey, boolean showDialog, Object... i18nArgs) {
		this(i18nKey);
	}

	/** Whether a progress dialog shows after a while; the stand-in shows none. */
	public void setStartDialogShowTimer(boolean startTimer) {
		// no dialog
	}

	/** Ends the running task where it was cancelled. */
	public void checkCancelled() throws ProgressThreadStoppedException {
		if (isCancelled()) {
			throw new ProgressThreadStoppedException();
		}
	}

	private volatile boolean cancelable = true;
	private volatile boolean indeterminate;

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public synchronized void start() {
		synchronized (LOCK) {
			QUEUED.add(this);
		}
		LISTENERS.forEach(l -> l.progressThreadQueued(this));
		thread = new Thread(this::runAfterDependencies, "progress-" + i18nKey);
		thread.setDaemon(true);
		thread.start();
	}

	private static final Object LOCK = new Object();
	private static final java.util.List<ProgressThread> QUEUED = new java.util.ArrayList<>();
	private static final java.util.List<ProgressThread> CURRENT = new java.util.ArrayList<>();
	private final java.util.Set<String> dependencies = new java.util.HashSet<>();

	/** Waits while a running task, or one queued before, has an ID this task depends on; then runs. */
	private void runAfterDependencies() {
		synchronized (LOCK) {
			try {
				while (!cancelled && dependsOnEarlier()) {
					LOCK.wait();
				}
			} catch (InterruptedException e) {
				QUEUED.remove(this);
				Thread.currentThread().interrupt();
				return;
			} finally {
				LOCK.notifyAll();
			}
			QUEUED.remove(this);
			if (!cancelled) {
				CURRENT.add(this);
			}
		}
		if (cancelled) {
			LISTENERS.forEach(l -> l.progressThreadCancelled(this));
			return;
		}
		LISTENERS.forEach(l -> l.progressThreadStarted(this));
		try {
			run();
		} finally {
			synchronized (LOCK) {
				CURRENT.remove(this);
				LOCK.notifyAll();
			}
			LISTENERS.forEach(l -> l.progressThreadFinished(this));
		}
	}

	private static final java.util.List<ProgressThreadStateListener> LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Tells the listener of every task's state from now on. */
	public static void addProgressThreadStateListener(ProgressThreadStateListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeProgressThreadStateListener(ProgressThreadStateListener listener) {
		LISTENERS.remove(listener);
	}

	private boolean dependsOnEarlier() {
		if (CURRENT.stream().anyMatch(t -> dependencies.contains(t.getID()))) {
			return true;
		}
		return QUEUED.subList(0, QUEUED.indexOf(this)).stream().anyMatch(t -> dependencies.contains(t.getID()));
	}

	private volatile boolean cancelled;

	/** Cancels the task: a task still waiting leaves the queue without running; a running one sees it through isCancelled(). */
	public void cancel() {
		cancelled = true;
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** The task waits, before it runs, for the running and earlier queued tasks of these IDs. */
	public void addDependency(String... ids) {
		dependencies.addAll(java.util.Arrays.asList(ids));
	}

	/** Whether waiting for a dependency is shown (no popup is shown here). */
	public void setDependencyPopups(boolean showPopups) {
		// nothing is shown
	}

	public String getID() {
		return i18nKey;
	}

	/** The tasks running now. */
	public static java.util.List<ProgressThread> getCurrentThreads() {
		synchronized (LOCK) {
			return new java.util.ArrayList<>(CURRENT);
		}
	}

	/** The tasks started and waiting for a dependency. */
	public static java.util.List<ProgressThread> getQueuedThreads() {
		synchronized (LOCK) {
			return new java.util.ArrayList<>(QUEUED);
		}
	}

	/** Starts the task and waits until it is done. */
	public void startAndWait() {
		start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public String getKey() {
		return i18nKey;
	}

	private volatile int total;
	private volatile int completed;
	private volatile boolean done;

	/** Told how far the task has come (the progress is kept, no progress bar is shown). */
	public com.solrevex.tools.ProgressListener getProgressListener() {
		return new com.solrevex.tools.ProgressListener() {

			@Override
			public void setTotal(int newTotal) {
				total = newTotal;
			}

			@Override
			public void setCompleted(int newCompleted) {
				completed = newCompleted;
			}

			@Override
			public void complete() {
				completed = total;
				done = true;
			}
		};
	}

	/** The completed steps, of getTotal(). */
	public int getCompleted() {
		return completed;
	}

	public int getTotal() {
		return total;
	}

	public boolean isDone() {
		return done;
	}
}
