// Stand-in for the SolreVex Studio core: the repository tree's action that asks for a new name and renames the selected entry.
package com.solrevex.repository.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;

public class RenameRepositoryEntryAction extends AbstractRepositoryAction<Entry> {

	private static final long serialVersionUID = 1L;

	public RenameRepositoryEntryAction(RepositoryTree tree) {
		super(tree, Entry.class, true, "rename_in_repository");
	}

	@Override
	public void actionPerformed(Entry entry) {
		String name = SwingTools.showRepositoryEntryInputDialog("rename_entry", entry.getName());
		if (name == null) {
			return;
		}
		try {
			entry.rename(name);
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_rename_entry", e);
		}
	}
}
