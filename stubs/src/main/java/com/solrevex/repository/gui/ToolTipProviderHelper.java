// Stand-in for the SolreVex Studio core: the tool tip text of a repository in the browser.
package com.solrevex.repository.gui;

import com.solrevex.repository.Repository;

public final class ToolTipProviderHelper {

	private ToolTipProviderHelper() {}

	/** The repository's name and description. */
	public static String getTip(Repository repository) {
		return "<b>" + repository.getName() + "</b><br/>" + repository.getDescription();
	}
}
