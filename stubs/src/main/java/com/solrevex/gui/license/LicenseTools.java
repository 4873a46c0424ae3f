// Stand-in for the SolreVex Studio core: tells the free product edition from the paid ones.
package com.solrevex.gui.license;

public final class LicenseTools {

	private LicenseTools() {}

	/** Whether the edition is the free one (as this build's studio, which holds no licence: "free" or none). */
	public static boolean isLicenseFree(String productEdition) {
		return productEdition == null || productEdition.isEmpty() || "free".equalsIgnoreCase(productEdition);
	}
}
