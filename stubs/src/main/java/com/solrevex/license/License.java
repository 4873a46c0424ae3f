// Stand-in for the SolreVex Studio core: an installed licence.
package com.solrevex.license;

public interface License {

	String getProductEdition();

	/** The product the licence is for: the studio's. */
	default String getProductId() {
		return "solrevex-studio";
	}
}
