// Stand-in for the SolreVex Studio core: a background task whose thread is interrupted when it is cancelled.
package com.solrevex.gui.tools;

public abstract class ProgressThreadWithInterrupts extends ProgressThread {

	private volatile Thread runner;

	public ProgressThreadWithInterrupts(String i18nKey, boolean showDialog, Object... i18nArgs) {
		super(i18nKey, showDialog, i18nArgs);
	}

	@Override
	public final void run() {
		runner = Thread.currentThread();
		try {
			runWithInterrupts();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			runner = null;
			cleanUp();
		}
	}

	/** The task's work; the thread is interrupted by {@link #interrupt()}. */
	protected abstract void runWithInterrupts() throws InterruptedException;

	/** Runs after the work, however it ended. */
	protected abstract void cleanUp();

	/** Cancels the task and interrupts its thread. */
	public void interrupt() {
		cancel();
		Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
