// Stand-in for the SolreVex Studio core: a menu labelled from the GUI texts (gui.action.<key>.label).
package com.solrevex.gui.tools;

import javax.swing.JMenu;

import com.solrevex.tools.I18N;

public class ResourceMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResourceMenu(String i18nKey) {
		String label = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".label");
		setText(label != null ? label : i18nKey);
		this.key = i18nKey;
	}

	public String getKey() {
		return key;
	}
}
