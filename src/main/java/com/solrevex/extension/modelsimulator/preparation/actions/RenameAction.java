package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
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
 * This class is used as the action listener to rename a data entry in the list of all entries.
 * <p>
 */
public class RenameAction extends AbstractAction {
	private static final long serialVersionUID = 4397278514940883962L;
	/**
	 * The icon is loaded once, when the class is initialized, and shared by every instance.
	 */
	private static final Icon RENAME_ICON = SwingTools.createIcon("48/" + "pencil.png");

	/**
	 * Constructor for the renaming action
	 */
	public RenameAction() {
		super(I18N.getGUILabel("model_explorer.action.rename"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.rename.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// reset the hover state of the source button
		final Object source = e.getSource();
		if (source instanceof WebButton) {
			((WebButton) source).setHovering(false);
		}

		final DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		// Rename applies to the current selection in the data sets panel, not to whatever
		// component fired the event.
		final DataPath dataPath = dataSetsPanel.getSelectedDataPath();

		// no data selected: abort
		if (dataPath == null) {
			return;
		}

		// The usage statistic is logged before the dialog opens, so a cancelled rename is still
		// counted.
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_RENAME);

		// retrieve new name from user
		String newName = (String) JOptionPane.showInputDialog(PluginInitModelSimulator.getMainApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.model_explorer.rename.message"),
				I18N.getGUIMessage("gui.dialog.model_explorer.rename.title"), JOptionPane.QUESTION_MESSAGE,
				RENAME_ICON, null, dataPath.getDataName());

		// user has aborted or not changed name: abort as well
		if (newName == null || newName.isEmpty() || newName.equals(dataPath.getDataName())) {
			return;
		}

		// change name for selected data entry
		dataPath.rename(newName, dataSetsPanel);
	}

}
