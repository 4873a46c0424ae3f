/*
 * Duplicates the data path selected in the data sets panel and makes the copy the new selection.
 * The copy is given the column widths stored for the original, so it opens with the same layout.
 * Nothing happens when no path is selected.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.dataviewer.ColumnWidthStore;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * Action for copying the currently selected data path.
 */
public class CopyDataPathAction extends AbstractAction {

	private static final long serialVersionUID = -5799495902460956251L;

	/**
	 * Creates a new copy action for the data path.
	 */
	public CopyDataPathAction() {
		super(I18N.getGUILabel("model_explorer.action.copy"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.copy.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		DataPath dataPath = dataSetsPanel.getSelectedDataPath();
		if (dataPath != null) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_COPY);
			// backup current widths
			MainView.getSingleton().storeCurrentColumnWidths();

			// These widths are read after the current widths are stored, so the map reflects the
			// layout visible right now, keyed by the original's data name.
			Map<String, Integer> originalWidths = ColumnWidthStore.getInstance().getWidths(dataPath.getDataName());

			// add copy
			DataPath copy = new DataPath(dataPath);
			// The copy is added before it is selected, and the selection call hands it the
			// original's widths.
			MainView.getSingleton().addDataPath(copy);
			MainView.getSingleton().setSelectedDataPath(copy, originalWidths);
		}
	}
}
