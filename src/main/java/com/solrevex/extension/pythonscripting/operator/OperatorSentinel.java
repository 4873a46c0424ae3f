package com.solrevex.extension.pythonscripting.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;

/**
 * Watches an operator while a script runs and cancels the script when the operator's process is stopped.
 */
public final class OperatorSentinel {

	private static final long INTERVAL_MILLIS = 100;

	private OperatorSentinel() {}

	/** Ends the watch. */
	public interface Sentinel extends AutoCloseable {

		@Override
		void close();
	}

	/**
	 * Starts watching; without an operator nothing is watched.
	 *
	 * @param onStop
	 * 		runs once when the process is stopped
	 */
	public static Sentinel scheduleSentinel(Operator operator, Runnable onStop) {
		if (operator == null) {
			return () -> {};
		}
		Thread watch = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					operator.checkForStop();
					Thread.sleep(INTERVAL_MILLIS);
				}
			} catch (ProcessStoppedException e) {
				onStop.run();
			} catch (InterruptedException e) {
				// the watch ended
			}
		}, "Sentinel of " + operator.getName());
		watch.setDaemon(true);
		watch.start();
		return watch::interrupt;
	}
}
