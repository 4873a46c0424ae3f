/*
 * Repository tree action for a data entry. It opens the entry's stored location in the interactive
 * analysis directly, without the save prompt that StartIAAction uses for tables lacking a
 * repository location.
 */
package com.solrevex.extension.interactivity.gui.action;

import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

public class StartIARepositoryEntryAction extends AbstractRepositoryAction<IOObjectEntry> {

	public StartIARepositoryEntryAction(RepositoryTree tree) {
		super(tree, IOObjectEntry.class, false, "repository_interactive_analysis_ioobject");
	}

	@Override
	public void actionPerformed(IOObjectEntry entry) {
		RepositoryLocation repoLoc = entry.getLocation();
		// An entry without a location is ignored, so the statistic is logged only when something
		// is actually opened.
		if (repoLoc != null) {
			UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_REPOSITORY_ACTION);
			StartIAAction.openInIA(repoLoc);
		}
	}
}
