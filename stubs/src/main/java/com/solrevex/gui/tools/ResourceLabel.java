// Stand-in for the SolreVex Studio core: a label whose text comes from the GUI bundle (gui.label.KEY.label).
package com.solrevex.gui.tools;

import javax.swing.JLabel;

import com.solrevex.tools.I18N;

public class ResourceLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public ResourceLabel(String i18nKey, Object... i18nArgs) {
		super(I18N.getGUIMessage("gui.label." + i18nKey + ".label", i18nArgs));
	}
}
