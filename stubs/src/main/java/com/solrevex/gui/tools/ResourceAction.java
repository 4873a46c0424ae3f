// Stand-in for the SolreVex Studio core: an action whose name and tip come from the GUI bundle (gui.action.KEY.label, .tip).
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;

import com.solrevex.tools.I18N;

public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ResourceAction(String i18nKey, Object... i18nArgs) {
		super(I18N.getGUIMessage("gui.action." + i18nKey + ".label", i18nArgs));
		putValue(SHORT_DESCRIPTION, I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".tip", i18nArgs));
	}
}
