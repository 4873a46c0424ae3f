// Stand-in for the SolreVex Studio core: a change of the licence state, sent to licence manager listeners.
package com.solrevex.license;

public class LicenseEvent<S, C> {

	public enum LicenseEventType {
		ACTIVE_LICENSE_CHANGED, LICENSE_EXPIRED
	}

	private final LicenseEventType type;

	public LicenseEvent(LicenseEventType type) {
		this.type = type;
	}

	public LicenseEventType getType() {
		return type;
	}
}
