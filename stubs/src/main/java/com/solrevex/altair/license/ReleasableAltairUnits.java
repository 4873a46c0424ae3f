// Stand-in for the SolreVex Studio core: licence units checked out, until released.
package com.solrevex.altair.license;

public interface ReleasableAltairUnits {

	boolean isValid();

	void release();
}
