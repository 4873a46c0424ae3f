// Stand-in for the SolreVex Studio core: a background task named by a GUI bundle key; here each runs on a thread of its own.
package com.solrevex.gui.tools;

public abstract class ProgressThread implements Runnable {

	private final String i18nKey;
	private Thread thread;

	public ProgressThread(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	private boolean indeterminate;

	/** Whether the progress is shown without steps. */
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public synchronized void start() {
		thread = new Thread(this, "progress-" + i18nKey);
		thread.setDaemon(true);
		thread.start();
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
