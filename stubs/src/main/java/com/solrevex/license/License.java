// Stand-in for the SolreVex Studio core: an installed licence.
package com.solrevex.license;

public interface License {

	String getProductEdition();

	/** The licence's rank; features ask for a least precedence (the free licence's: 0). */
	default int getPrecedence() {
		return 0;
	}

	/** The product the licence is for: the studio's. */
	default String getProductId() {
		return "solrevex-studio";
	}
}
