// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of an engine that ended unexpectedly.
package com.teamdev.jxbrowser.engine.event;

public final class EngineCrashed {

	private final int exitCode;

	public EngineCrashed(int exitCode) {
		this.exitCode = exitCode;
	}

	public int exitCode() {
		return exitCode;
	}
}
