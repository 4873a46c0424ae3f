// Stand-in for the SolreVex Studio core: an action of the repository tree on the selected entries of one kind.
package com.solrevex.repository.gui.actions;

import java.awt.event.ActionEvent;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.Entry;
import com.solrevex.repository.gui.RepositoryTree;

public abstract class AbstractRepositoryAction<T extends Entry> extends ResourceAction {

	private static final long serialVersionUID = 1L;

	protected final RepositoryTree tree;
	private final Class<T> requiredSelectionType;

	public AbstractRepositoryAction(RepositoryTree tree, Class<T> requiredSelectionType, boolean needsWriteAccess, String i18nKey) {
		super(true, i18nKey);
		this.tree = tree;
		this.requiredSelectionType = requiredSelectionType;
	}

	public RepositoryTree getTree() {
		return tree;
	}

	/** Runs the action on every selected entry of the required kind, then shows the repositories anew. */
	@Override
	public void actionPerformed(ActionEvent e) {
		for (Entry entry : tree.getSelectedEntries()) {
			if (requiredSelectionType.isInstance(entry)) {
				actionPerformed(requiredSelectionType.cast(entry));
			}
		}
		tree.refresh();
	}

	public abstract void actionPerformed(T entry);

	/** Enables the action where at least one entry is selected and all selected entries are of the required kind. */
	public void enable() {
		java.util.List<Entry> selected = tree.getSelectedEntries();
		setEnabled(!selected.isEmpty() && selected.stream().allMatch(requiredSelectionType::isInstance));
	}
}
