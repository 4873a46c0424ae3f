// Stand-in for the SolreVex Studio core: a fix with a rating and a text key; what it does is the subclass's apply.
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
		String text = I18N.getGUIMessageOrNull("gui.quickfix." + i18nKey + ".label", i18nArgs);
		return text != null ? text : i18nKey;
	}
}
