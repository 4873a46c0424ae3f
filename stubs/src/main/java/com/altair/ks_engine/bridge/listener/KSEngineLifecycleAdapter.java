// Stand-in for com.altair.ks_engine, which no registry serves: a lifecycle listener whose calls do nothing.
package com.altair.ks_engine.bridge.listener;

public class KSEngineLifecycleAdapter implements KSEngineLifecycleListener {

	@Override
	public void engineStarting() {
		// nothing
	}

	@Override
	public void engineRunning() {
		// nothing
	}

	@Override
	public void engineStopping() {
		// nothing
	}

	@Override
	public void engineOffline() {
		// nothing
	}

	@Override
	public void engineConnected() {
		// nothing
	}

	@Override
	public void engineDisconnected() {
		// nothing
	}

	@Override
	public void engineReady() {
		// nothing
	}

	@Override
	public void engineBusy() {
		// nothing
	}

	@Override
	public void engineErrorRetryable() {
		// nothing
	}

	@Override
	public void engineErrorSevere() {
		// nothing
	}

	@Override
	public void engineErrorFatal() {
		// nothing
	}
}
