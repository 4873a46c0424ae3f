// Stand-in for the SolreVex Studio core: a background task named by a GUI bundle key; here each runs on a thread of its own.
package com.solrevex.gui.tools;

public abstract class ProgressThread implements Runnable {

	private final String i18nKey;
	private Thread thread;

	public ProgressThread(String i18nKey) {
		this.i18nKey = i18nKey;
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
}
