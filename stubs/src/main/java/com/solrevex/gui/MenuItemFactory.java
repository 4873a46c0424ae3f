// Stand-in for the SolreVex Studio core: makes menu entries for a menu the studio builds (e.g. the run button's menu).
package com.solrevex.gui;

import java.util.List;

import javax.swing.Action;

public interface MenuItemFactory {

	/** A menu entry for an action. */
	class MenuEntry {

		private final Action action;

		private final javax.swing.JComponent component;

		public MenuEntry(Action action) {
			this.action = action;
			this.component = null;
		}

		/** An entry that is a ready-made menu component (a submenu, say). */
		public MenuEntry(javax.swing.JComponent component) {
			this.action = null;
			this.component = component;
		}

		public Action getAction() {
			return action;
		}

		public javax.swing.JComponent getComponent() {
			return component;
		}
	}

	List<MenuEntry> create();
}
