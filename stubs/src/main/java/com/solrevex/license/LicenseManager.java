// Stand-in for the SolreVex Studio core: the licence manager; this build holds no licence.
package com.solrevex.license;

public interface LicenseManager {

	/** The active licence; none is held here. */
	default Object getActiveLicense() {
		return null;
	}
}
