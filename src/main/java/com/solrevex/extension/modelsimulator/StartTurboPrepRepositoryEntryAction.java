/*
 * Repository tree action for data entries: when the chosen entry has a location, it switches to
 * the Turbo Prep perspective, hands that location to the data preparation panel and logs the load
 * as a Turbo Prep action.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

/**
 * Repository tree action for data entries: opens the Turbo Prep perspective and adds the entry's data there.
 */
public class StartTurboPrepRepositoryEntryAction extends AbstractRepositoryAction<IOObjectEntry> {

	private static final long serialVersionUID = 1L;

	public StartTurboPrepRepositoryEntryAction(RepositoryTree tree) {
		super(tree, IOObjectEntry.class, false, "repository_turbo_prep_ioobject");
	}

	@Override
	public void actionPerformed(IOObjectEntry entry) {
		RepositoryLocation location = entry.getLocation();
		// An entry without a location does nothing at all: no perspective switch, no data added
		// and nothing logged.
		if (location != null) {
			// PerspectiveManager lets a changer registered for the current mode show the
			// perspective, else the main frame does; with no main frame nothing switches, but the
			// location is still added.
			PerspectiveManager.showPerspective(PluginInitModelSimulator.PERSPECTIVE_NAME_TURBO_PREPARATION);
			PluginInitModelSimulator.getDataPreparationPanel().addRepositoryLocation(location);
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA);
		}
	}
}
