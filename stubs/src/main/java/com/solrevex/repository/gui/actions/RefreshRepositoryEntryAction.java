// Stand-in for the SolreVex Studio core: the repository tree's action that reads the selected folder anew.
package com.solrevex.repository.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;

public class RefreshRepositoryEntryAction extends AbstractRepositoryAction<Folder> {

	private static final long serialVersionUID = 1L;

	public RefreshRepositoryEntryAction(RepositoryTree tree) {
		super(tree, Folder.class, false, "refresh_folder");
	}

	@Override
	public void actionPerformed(Folder folder) {
		try {
			folder.refresh();
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_refresh_folder", e);
		}
	}
}
