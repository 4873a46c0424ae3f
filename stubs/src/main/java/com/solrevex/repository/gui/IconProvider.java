// Stand-in for the SolreVex Studio core: the icon's file name (under the 16 pixel icons) of repository entries of a suffix.
package com.solrevex.repository.gui;

@FunctionalInterface
public interface IconProvider {

	String getIconName();
}
