/*
 * Brings the docked history view forward and loads a versioned repository's history into it,
 * whether started from the tree action or through the static method.
 */
package com.solrevex.extension.remote.repository.versioned.gui.actions;

import com.solrevex.extension.remote.gui.versioning.VersioningHistoryDockable;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.vlsolutions.swing.docking.Dockable;

/**
 * Shows the history of the selected project in the history view.
 */
public class GitShowHistoryAction extends AbstractRepositoryAction<VersionedRepositoryAdapter> {

	private static final long serialVersionUID = 1L;

	public GitShowHistoryAction(RepositoryTree tree) {
		super(tree, VersionedRepositoryAdapter.class, false, "versioning.show_history");
	}

	@Override
	public void actionPerformed(VersionedRepositoryAdapter repository) {
		showHistoryForRepository(repository);
	}

	/** Shows the history view (registered with the window's docking desktop by the init) with the project's history. */
	public static void showHistoryForRepository(VersionedServerRepository repository) {
		MainFrame mainFrame = SolreVexGUI.getMainFrame();
		Dockable dockable = mainFrame == null ? null
				: mainFrame.getDockingDesktop().getContext().getDockableByKey(VersioningHistoryDockable.KEY);
		// With no main frame, or no VersioningHistoryDockable under the key (a null lookup
		// included), the call returns and nothing is shown.
		if (!(dockable instanceof VersioningHistoryDockable)) {
			return;
		}
		// The view is made visible first; the history is then loaded into its panel.
		mainFrame.showDockable(VersioningHistoryDockable.KEY);
		((VersioningHistoryDockable) dockable).getHistoryPanel().showHistory(repository);
	}
}
