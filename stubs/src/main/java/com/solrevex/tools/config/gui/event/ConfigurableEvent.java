// Stand-in for the SolreVex Studio core: what happened to a stored configurable, as its observers are told.
package com.solrevex.tools.config.gui.event;

public final class ConfigurableEvent {

	public enum EventType {
		CONFIGURABLE_ADDED, CONFIGURABLE_CHANGED, CONFIGURABLE_REMOVED
	}

	private ConfigurableEvent() {}
}
