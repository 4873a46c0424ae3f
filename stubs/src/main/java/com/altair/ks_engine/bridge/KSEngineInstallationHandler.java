// Stand-in for com.altair.ks_engine, which no registry serves: holds the runner that starts an installed engine.
package com.altair.ks_engine.bridge;

public enum KSEngineInstallationHandler {
	INSTANCE;

	/** Starts an engine installed on this machine. */
	public interface Runner {
		void start() throws java.io.IOException;
	}

	private volatile Runner customInstaller;

	public void registerCustomInstaller(Runner runner) {
		this.customInstaller = runner;
	}

	public Runner getCustomInstaller() {
		return customInstaller;
	}
}
