/*
 * Deletes the data path selected in the data sets panel after an OK/Cancel dialog that names it.
 * It then passes the panel's new selection to the main view and drops the column widths stored
 * under the deleted path's name. Without a selection it does nothing.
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
 * Action to delete a single data entry
 */
public class DeleteAction extends AbstractAction {

	private static final long serialVersionUID = -4476182400657241778L;
	private static final Icon DELETE_ICON = SwingTools.createIcon("48/garbage_can.png");

	/**
	 * Creates a new delete action.
	 */
	public DeleteAction() {
		super(I18N.getGUILabel("model_explorer.action.delete"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.delete.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();
		// Clears the hover state of a web button that fired the action before the modal dialog
		// opens; other event sources are left alone.
		if (source instanceof WebButton) {
			((WebButton) source).setHovering(false);
		}
		DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		DataPath dataPath = dataSetsPanel.getSelectedDataPath();
		if (dataPath != null) {
			// Usage is logged before the dialog, so a cancelled deletion is counted too.
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_REMOVE);
			int dialogResult = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(),
					I18N.getGUIMessage("gui.dialog.model_explorer.delete.message", dataPath.getDataName()),
					I18N.getGUIMessage("gui.dialog.model_explorer.delete.title"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, DELETE_ICON);
			if (dialogResult == JOptionPane.OK_OPTION) {
				dataSetsPanel.deleteDataPath(dataPath);
				// Whatever the panel now reports as selected, possibly null, becomes the main
				// view's selection, with null passed for the widths map.
				MainView.getSingleton().setSelectedDataPath(dataSetsPanel.getSelectedDataPath(), null);
				// The name is still read from the removed path object, so its stored widths can be
				// dropped after deletion.
				ColumnWidthStore.getInstance().removeWidths(dataPath.getDataName());
			}
		}
	}
}
