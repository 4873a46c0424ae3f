// Stand-in for the SolreVex Studio core: a quick fix with a rating and a label from the GUI texts.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.tools.I18N;

public abstract class AbstractQuickFix implements QuickFix {

	private final int rating;
	private final boolean interactive;
	private final String i18nKey;
	private final Object[] i18nArgs;

	public AbstractQuickFix(int rating, boolean isInteractive, String i18nKey, Object... i18nArgs) {
		this.rating = rating;
		this.interactive = isInteractive;
		this.i18nKey = i18nKey;
		this.i18nArgs = i18nArgs;
	}

	@Override
	public int getRating() {
		return rating;
	}

	public boolean isInteractive() {
		return interactive;
	}

	@Override
	public String toString() {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.action.quickfix." + i18nKey + ".label", i18nArgs);
	}
}
