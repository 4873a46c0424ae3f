// Stand-in for the SolreVex Studio core: the studio's version as text.
package com.solrevex;

public class SolreVexVersion {

	/** The full version ("major.minor.patch"). */
	public String getLongVersion() {
		return SolreVex.getVersion().toString();
	}
}
