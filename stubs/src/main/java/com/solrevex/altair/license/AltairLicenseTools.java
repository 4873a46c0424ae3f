// Stand-in for the SolreVex Studio core: checking out licence units. The licence manager holds no licence, so no unit is ever checked out.
package com.solrevex.altair.license;

public final class AltairLicenseTools {

	private AltairLicenseTools() {}

	public static ReleasableAltairUnits checkoutUnits(String feature, int units) throws AltairLicenseException {
		throw new AltairLicenseException("Insufficient units: no licence holds " + units + " units of " + feature);
	}
}
