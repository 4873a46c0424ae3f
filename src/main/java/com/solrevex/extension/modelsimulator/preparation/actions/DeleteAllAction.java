/*
 * Asks for confirmation and, on OK, deletes every data path in the data sets panel, clears all
 * stored column widths and leaves the main view with no selection and no widths. Usage is logged
 * before the dialog, so the request is counted even when cancelled.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.dataviewer.ColumnWidthStore;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Action to delete all data entries.
 */
public class DeleteAllAction extends AbstractAction {

	private static final long serialVersionUID = -4476182400657241778L;
	private static final Icon DELETE_ICON = SwingTools.createIcon("48/garbage_can.png");

	/**
	 * Creates a new delete all action
	 */
	public DeleteAllAction() {
		super(I18N.getGUILabel("model_explorer.action.delete_all"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.delete_all.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Resets the hover state of a web button source before the modal dialog; other sources are
		// ignored.
		if (source instanceof WebButton) {
			((WebButton) source).setHovering(false);
		}
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_REMOVE_ALL);

		DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();

		int dialogResult = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.model_explorer.delete_all.message"),
				I18N.getGUIMessage("gui.dialog.model_explorer.delete_all.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, DELETE_ICON);
		if (dialogResult == JOptionPane.OK_OPTION) {
			// Walks from the last index down to zero, so lower indexes stay valid if a deletion
			// shrinks the list. With three paths, indexes 2, then 1, then 0 are deleted. An empty
			// panel skips the loop entirely.
			for (int i = dataSetsPanel.getNumberOfDataPaths() - 1; i >= 0; i--) {
				DataPath toDelete = dataSetsPanel.getDataPath(i);
				if (toDelete != null) {
					dataSetsPanel.deleteDataPath(toDelete);
				}
			}
			ColumnWidthStore.getInstance().clear();
			MainView.getSingleton().setSelectedDataPath(null, null);
		}
	}
}
