// Stand-in for the SolreVex Studio core: makes menu entries for a menu the studio builds (e.g. the run button's menu).
package com.solrevex.gui;

import java.util.List;

import javax.swing.Action;

public interface MenuItemFactory {

	/** A menu entry for an action. */
	class MenuEntry {

		private final Action action;

		public MenuEntry(Action action) {
			this.action = action;
		}
	}

	List<MenuEntry> create();
}
