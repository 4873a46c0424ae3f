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

	/** The entries of the run button's menu, as the registered factories make them. */
	public List<MenuItemFactory.MenuEntry> createEntries() {
		return factories.stream().flatMap(f -> f.create().stream()).toList();
	}
}
