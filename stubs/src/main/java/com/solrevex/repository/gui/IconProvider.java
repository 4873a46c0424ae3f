// Stand-in for the SolreVex Studio core: gives the icon of repository entries of a suffix.
package com.solrevex.repository.gui;

public interface IconProvider {

	/** The icon's file name under the studio's icons. */
	String getIconName();
}
