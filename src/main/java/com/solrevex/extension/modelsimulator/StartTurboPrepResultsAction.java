/*
 * Opens a fetched example set in the data preparation perspective, preferring the process port it
 * came from and falling back to its repository source. handleExampleSet reads the
 * "last_delivering_port" user data. When that is present, the in-memory set and the port go to the
 * data preparation panel. Otherwise an absolute repository location is built from the source and
 * added instead. With neither port nor source an error dialog is shown, while a malformed source
 * is only logged.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.DataPreparationPanel;
import com.solrevex.operator.ports.DeliveringPortIdentifier;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Action to open the data in SolreVex Studio TurboPrep.
 */
public class StartTurboPrepResultsAction extends AbstractResultsAction {

	private static final long serialVersionUID = 2584761895550129155L;

	StartTurboPrepResultsAction(Supplier<ExampleSet> exampleSetSupplier) {
		super(exampleSetSupplier, "port_turbo_prep");
	}

	@Override
	protected String getName() {
		return I18N.getGUIMessage("gui.dockkey.turbo_prep.name");
	}

	@Override
	protected void handleExampleSet(ExampleSet exampleSet) {
		// open in TurboPrep:
		// use the delivering port if known, otherwise the repository source,
		// show dialog if neither is available
		DeliveringPortIdentifier lastPort = (DeliveringPortIdentifier) exampleSet
				.getUserData("last_delivering_port");
		// A missing port means no process delivered this set, so the source string is the only
		// remaining way to locate the data.
		if (lastPort == null) {
			// no process for that exampleSet could be found, maybe repository-entry?
			String source = exampleSet.getSource();
			if (source != null) {
				RepositoryLocation repositoryLocation = null;
				try {
					// The source is read as an absolute repository location that is expected to
					// hold a data entry.
					repositoryLocation = new RepositoryLocationBuilder()
							.withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(source);
				} catch (MalformedRepositoryLocationException e) {
					LogService.getRoot().log(Level.SEVERE, "Malformed repository location for data set: " + source, e);
				}
				// A malformed source leaves the location null, so nothing follows the log entry:
				// no perspective switch and no dialog.
				if (repositoryLocation != null) {
					PerspectiveManager.showPerspective("turbo_prep");
					// add data to data preparation panel
					DataPreparationPanel dataPreparationPanel = PluginInitModelSimulator.getDataPreparationPanel();
					dataPreparationPanel.addRepositoryLocation(repositoryLocation);
					// statistics
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_RESULT_ACTION);
				}
			} else {
				JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
						I18N.getGUIMessage("gui.dialog.model_explorer.unknown_source.message"), UNKNOWN_SOURCE,
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			// switch perspective
			PerspectiveManager.showPerspective("turbo_prep");
			// add data to data preparation panel
			DataPreparationPanel dataPreparationPanel = PluginInitModelSimulator.getDataPreparationPanel();
			// The in-memory set is passed along with its port rather than reloaded from anywhere.
			dataPreparationPanel.addDataFromProcess(exampleSet, lastPort);
			// The statistic is logged only on the two paths that add data, never on the error
			// paths.
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_RESULT_ACTION);
		}
	}
}
