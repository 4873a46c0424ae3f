// Stand-in for the SolreVex Studio core: the repository tree's action that asks for a name and makes a subfolder of the selected folder.
package com.solrevex.repository.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;

public class CreateFolderAction extends AbstractRepositoryAction<Folder> {

	private static final long serialVersionUID = 1L;

	public CreateFolderAction(RepositoryTree tree) {
		super(tree, Folder.class, true, "create_folder");
	}

	@Override
	public void actionPerformed(Folder folder) {
		String name = SwingTools.showRepositoryEntryInputDialog("repository.new_folder", "");
		if (name == null) {
			return;
		}
		try {
			folder.createFolder(name);
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_create_folder", e);
		}
	}
}
