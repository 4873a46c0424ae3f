// Stand-in for the SolreVex Studio core: the icon sizes of the studio's actions.
package com.solrevex.gui.tools;

public enum IconSize {
	SMALL, MIDDLE, LARGE
}
