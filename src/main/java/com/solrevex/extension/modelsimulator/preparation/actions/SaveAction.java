package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.export.ExportDialog;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * This class is used as the action listener to save and export a repository entry in all possible
 * formats.
 * <p>
 */
public class SaveAction extends AbstractAction {

	private static final long serialVersionUID = -4931584555839837456L;

	/**
	 * Constructor for the save action
	 */
	public SaveAction() {
		super(I18N.getGUILabel("model_explorer.action.save"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.save.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		saveData();
	}

	/**
	 * This method opens the save dialogue.
	 * <p>
	 */
	private void saveData() {
		final DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		final DataPath dataPath = dataSetsPanel.getSelectedDataPath();

		// no data selected: abort
		if (dataPath == null) {
			return;
		}

		// The export statistic is logged before the dialog is shown, so it is counted even if the
		// user closes the dialog without exporting.
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_EXPORT);

		// log usage statistics for the export
		dataPath.logAllUsageStats("export");

		RepositoryLocation sourceLocation = dataPath.getRepositoryLocation();

		// open save dialog
		final ExportDialog exportDialog = new ExportDialog(
				PluginInitModelSimulator.getMainApplicationFrame(), dataPath.getCurrentExampleSet(),
				dataPath.getDataName(), sourceLocation);
		exportDialog.setVisible(true);

	}

	/**
	 * Does the quick and silent saving of data if a quicksave location exists.
	 *
	 * @param quickSaveLocation the location of the quicksave
	 * @param dataPath          the data path to save
	 * @return the repository location to save to, or {@code null} if the save fails
	 */
	public static RepositoryLocation saveData(String quickSaveLocation, DataPath dataPath) {
		// Quick save returns null without any message when no location or no current example set
		// exists. A repository failure also returns null, but logs the error and shows a dialog.
		if (quickSaveLocation == null) {
			return null;
		}
		ExampleSet exampleSet = dataPath.getCurrentExampleSet();
		if (exampleSet == null) {
			return null;
		}
		try {
			// The location string must be absolute. A malformed one throws and is reported through
			// the catch below.
			RepositoryLocation repositoryLocation = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(quickSaveLocation);
			RepositoryManager.getInstance(null).store(exampleSet, repositoryLocation, null);
			return repositoryLocation;
		} catch (MalformedRepositoryLocationException | RepositoryException exception) {
			LogService.getRoot().log(Level.SEVERE, "Cannot save data: ", exception);
			JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
					I18N.getGUIMessage("gui.dialog.model_explorer.save.message", exception.getMessage()),
					I18N.getGUIMessage("gui.dialog.model_explorer.save.title"),
					JOptionPane.ERROR_MESSAGE);
		}
		// Reached only after a caught exception, since success returns inside the try.
		return null;
	}
}
