// Stand-in for the SolreVex Studio core: a resource action whose enabling depends on no state of the studio.
package com.solrevex.gui.tools;

public class ResourceActionAdapter extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public ResourceActionAdapter(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		super(smallIcon, i18nKey, i18nArgs);
	}

	public ResourceActionAdapter(String i18nKey, Object... i18nArgs) {
		this(false, i18nKey, i18nArgs);
	}
}
