// Stand-in for com.altair.ks_engine, which no registry serves: told when the bridge's state changes.
package com.altair.ks_engine.bridge.listener;

public interface KSEngineBridgeListener {

	void bridgeReady();

	void bridgeBusy();

	void bridgeNotReady();

	void bridgeError();
}
