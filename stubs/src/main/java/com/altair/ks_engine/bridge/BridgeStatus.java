// Stand-in for com.altair.ks_engine, which no registry serves: the bridge's state as its listeners are told it.
package com.altair.ks_engine.bridge;

public enum BridgeStatus {
	NOT_READY, READY, BUSY, ERROR
}
