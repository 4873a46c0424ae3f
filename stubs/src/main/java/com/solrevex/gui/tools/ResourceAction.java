// Stand-in for the SolreVex Studio core: an action whose label, tip and icon come from the GUI texts (gui.action.<key>.label, .tip, .icon).
package com.solrevex.gui.tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.tools.I18N;

public class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/** The key of a toggling action's selection state. */
	public static final String SWING_SELECTED_KEY = SELECTED_KEY;

	public ResourceAction(String i18nKey, Object... i18nArgs) {
		this(false, i18nKey, i18nArgs);
	}

	/** The icon kinds of an action; the icon here is the small or large one only. */
	public enum IconType {
		NORMAL, FLAG_NEW
	}

	public ResourceAction(boolean smallIcon, String i18nKey, IconType iconType, Object... i18nArgs) {
		this(smallIcon, i18nKey, i18nArgs);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		String label = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".label", i18nArgs);
		putValue(NAME, label != null ? label : i18nKey);
		putValue(ACTION_COMMAND_KEY, i18nKey);
		String tip = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".tip", i18nArgs);
		if (tip != null) {
			putValue(SHORT_DESCRIPTION, tip);
		}
		String icon = I18N.getGUIMessageOrNull("gui.action." + i18nKey + ".icon");
		if (icon != null) {
			putValue(SMALL_ICON, SwingTools.createIcon((smallIcon ? "16/" : "24/") + icon));
		}
	}

	public String getKey() {
		return (String) getValue(ACTION_COMMAND_KEY);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		loggedActionPerformed(e);
	}

	/** The action's work; actions override this or actionPerformed. An action that only names a menu does nothing. */
	protected void loggedActionPerformed(ActionEvent e) {}

	private final java.util.Map<Integer, Integer> conditions = new java.util.HashMap<>();

	/** Keeps a condition (a state index and its required value) under which the studio enables the action. */
	public void setCondition(int index, int condition) {
		conditions.put(index, condition);
	}

	/** A condition value: the action does not depend on the state. */
	public static final int DONT_CARE = 0;

	/** The state index of "an edit (e.g. a drag) is in progress". */
	public static final int EDIT_IN_PROGRESS = 12;

	/** Makes the action findable by the studio's global search; the stand-in has no search. */
	public void addToGlobalSearch() {
		// no global search
	}
}
