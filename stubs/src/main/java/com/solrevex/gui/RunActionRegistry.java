// Stand-in for the SolreVex Studio core: the entries that extensions add to the menu of the run button.
package com.solrevex.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum RunActionRegistry {

	INSTANCE;

	private final List<MenuItemFactory> factories = new CopyOnWriteArrayList<>();

	public void register(MenuItemFactory factory) {
		factories.add(factory);
	}
}
