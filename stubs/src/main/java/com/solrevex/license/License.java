// Stand-in for the SolreVex Studio core: an installed licence.
package com.solrevex.license;

public interface License {

	String getProductEdition();

	/** The licence's rank; features ask for a least precedence. */
	int getPrecedence();
}
