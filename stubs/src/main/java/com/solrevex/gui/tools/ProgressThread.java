// Stand-in for the SolreVex Studio core: a named background task (the stand-in runs it on a daemon thread).
package com.solrevex.gui.tools;

public abstract class ProgressThread implements Runnable {

	private final String key;

	protected ProgressThread(String i18nKey) {
		this.key = i18nKey;
	}

	public String getKey() {
		return key;
	}

	public void start() {
		Thread thread = new Thread(this, key);
		thread.setDaemon(true);
		thread.start();
	}
}
