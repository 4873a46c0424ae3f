/*
 * Opens a fetched example set in the model wizard perspective by first saving it as a uniquely
 * named entry in the temporary repository. handleExampleSet delegates to openDataInAutoModel and
 * logs a usage statistic. openDataInAutoModel derives an entry name from the set's source, builds
 * a location under the temporary repository, and stores the data in a background worker while a
 * waiting dialog is shown. Only a non-null store result makes done switch perspective and give the
 * saved location to the wizard panel. A missing temporary repository, a null unique name or a
 * malformed location end the method with no dialog and no worker.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Action to open the data in SolreVex Studio Auto Model.
 */
public class StartAutoModelResultsAction extends AbstractResultsAction {

	private static final long serialVersionUID = 3207814144159908133L;

	StartAutoModelResultsAction(Supplier<ExampleSet> exampleSetSupplier) {
		super(exampleSetSupplier, "port_auto_model");
	}

	@Override
	protected void handleExampleSet(ExampleSet exampleSet) {
		openDataInAutoModel(exampleSet);
		// This is logged as soon as openDataInAutoModel returns, before the background store has
		// finished, whether or not the store later succeeds.
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULT_ACTION);
	}

	@Override
	protected String getName() {
		return I18N.getGUIMessage("gui.dockkey.model_wizard.name");
	}

	/**
	 * Stores the example set in the temporary repository and opens it in Auto Model
	 */
	static void openDataInAutoModel(ExampleSet exampleSet) {
		final String source = exampleSet.getSource();
		// store data in repository
		Repository tempRepository = TemporaryRepositoryManager.getTempRepository();
		if (tempRepository != null) {
			// A null source falls back to the localized unknown-source label as the name.
			String actualName = source == null ? UNKNOWN_SOURCE : source;
			// search for last '/'
			int lastSlash = actualName.lastIndexOf("/");
			// For a source "//Local/data/iris", lastSlash is the index of the slash before "iris",
			// so the name becomes "iris"; a source without a leading "//" is kept whole, slashes
			// included.
			if (actualName.startsWith("//") && lastSlash > 0) {
				actualName = actualName.substring(lastSlash + 1);
			}
			// A null unique name ends the method with nothing stored and nothing shown.
			String entryName = TemporaryRepositoryManager.createUniqueName(actualName);
			if (entryName != null) {
				RepositoryLocation repositoryLocation = null;
				try {
					repositoryLocation = new RepositoryLocationBuilder()
							.withExpectedDataEntryType(IOObjectEntry.class)
							.buildFromParentLocation(tempRepository.getLocation(), entryName);
				} catch (MalformedRepositoryLocationException e) {
					// The failure is only logged; repositoryLocation stays null, so the check
					// below skips the store.
					LogService.getRoot().log(Level.SEVERE, "Cannot create location for temporary entry.");
				}

				if (repositoryLocation != null) {
					final JDialog waitingDialog = showWaitingDialog(I18N.getGUIMessage("gui.dockkey.model_wizard.name"));
					// Copied into a final local because repositoryLocation is assigned twice and
					// so cannot be captured by the anonymous worker.
					final RepositoryLocation saveLocation = repositoryLocation;
					MultiSwingWorker<Void, Void> prepAMWorker = new MultiSwingWorker<Void, Void>() {

						private IOObject saveResult;

						@Override
						protected Void doInBackground() {
							try {
								// saveResult stays null when store throws, and that null is what
								// done checks.
								saveResult = RepositoryManager.getInstance(null).store(exampleSet, saveLocation, null);
							} catch (RepositoryException e) {
								LogService.getRoot().log(Level.SEVERE,
										"Cannot save data at " + saveLocation, e);
								JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
										"Cannot store data in repository: " + e.getMessage(), "Error while storing",
										JOptionPane.ERROR_MESSAGE);
							}
							return null;
						}

						@Override
						public void done() {
							// The perspective switch and wizard hand-off happen only after a
							// successful store, while the waiting dialog is closed in either case.
							if (saveResult != null) {
								// data has been saved successfully, now start auto model wizard
								PerspectiveManager.showPerspective("model_wizard");
								PluginInitModelSimulator.getModelWizardPanel().setRepositoryLocation(saveLocation);
							}
							if (waitingDialog.isVisible()) {
								waitingDialog.setVisible(false);
								waitingDialog.dispose();
							}

						}
					};
					prepAMWorker.execute();
				}
			}
		}
	}

}
