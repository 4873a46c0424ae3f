/*
 * Starts automatic modeling on the selected data path. It logs usage, builds a uniquely named data
 * entry location inside the temporary repository, and hands the path and location to the main view
 * to prepare the data. The action ends without preparing anything when there is no selection, no
 * temporary repository, no unique name, or a malformed location.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;

/**
 * Action for training a model instantly.<br/>
 */
public class ModelAction extends AbstractAction {

	private static final long serialVersionUID = -7298373870220117327L;

	/**
	 * Creates a new model action.
	 */
	public ModelAction() {
		super(I18N.getGUILabel("model_explorer.action.model"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.model.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DataPath dataPath = MainView.getSingleton().getDataSetsPanel().getSelectedDataPath();
		if (dataPath == null) {
			return;
		}

		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_MODEL);
		// Per-path usage statistics are logged under the "model" tag once a selection exists, even
		// if a later step aborts.
		dataPath.logAllUsageStats("model");

		// start AutoModel
		Repository tempRepository = TemporaryRepositoryManager.getTempRepository();
		if (tempRepository == null) {
			return;
		}
		// create temporary location
		String entryName = TemporaryRepositoryManager.createUniqueName(dataPath
				.getOriginalName());
		// A null name ends the action without a log entry, unlike a malformed location.
		if (entryName == null) {
			return;
		}

		// Starting at null lets a failed build fall through to the null check below instead of
		// returning inside the catch.
		RepositoryLocation repositoryLocation = null;
		try {
			// This builds a data entry location under the temporary repository, named uniquely from
			// the data's original name.
			repositoryLocation = new RepositoryLocationBuilder()
					.withLocationType(RepositoryLocationType.DATA_ENTRY)
					.buildFromParentLocation(tempRepository.getLocation(), entryName);
		} catch (MalformedRepositoryLocationException exception) {
			LogService.getRoot().log(Level.SEVERE, "Cannot create location for temporary entry.", exception);
		}

		if (repositoryLocation != null) {
			MainView.getSingleton().prepareDataForAutoModel(dataPath, repositoryLocation);
		}
	}
}
