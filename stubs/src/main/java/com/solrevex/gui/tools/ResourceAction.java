// Stand-in for the SolreVex Studio core: an action whose label and tip come from the GUI bundle (gui.action.<key>.*).
package com.solrevex.gui.tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.tools.I18N;

public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected ResourceAction(boolean smallIcon, String i18nKey, Object... arguments) {
		String label = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".label", arguments);
		putValue(NAME, label != null ? label : i18nKey);
		putValue(SHORT_DESCRIPTION, I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".tip", arguments));
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		loggedActionPerformed(e);
	}

	protected abstract void loggedActionPerformed(ActionEvent e);
}
