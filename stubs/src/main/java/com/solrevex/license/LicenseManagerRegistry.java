// Stand-in for the SolreVex Studio core: gives the one licence manager, which holds no licence and refuses every constraint.
package com.solrevex.license;

public enum LicenseManagerRegistry {

	INSTANCE;

	private final LicenseManager manager = new LicenseManager() {};

	public LicenseManager get() {
		return manager;
	}
}
