// Stand-in for the SolreVex Studio core: the menu of views; views whose dock keys start with a registered prefix are not listed in it.
package com.solrevex.gui;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DockableMenu {

	private static final Set<String> HIDDEN_PREFIXES = new CopyOnWriteArraySet<>();

	private DockableMenu() {}

	public static void registerHideInDockableMenuPrefix(String prefix) {
		HIDDEN_PREFIXES.add(prefix);
	}
}
