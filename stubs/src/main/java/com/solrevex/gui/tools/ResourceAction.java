// Stand-in for the SolreVex Studio core: a Swing action whose label and tip come from the GUI bundle (gui.action.<key>.label / .tip).
package com.solrevex.gui.tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.tools.I18N;

public class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResourceAction(String i18nKey, Object... i18nArgs) {
		this(false, i18nKey, i18nArgs);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		super(I18N.getGUIMessage("gui.action." + i18nKey + ".label", i18nArgs));
		this.key = i18nKey;
		String tip = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".tip", i18nArgs);
		if (tip != null) {
			putValue(SHORT_DESCRIPTION, tip);
		}
	}

	public String getKey() {
		return key;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		loggedActionPerformed(e);
	}

	/** The action's work; actions override this or actionPerformed. */
	public void loggedActionPerformed(ActionEvent e) {}
}
