/*
 * A toolbar action that runs only when a data path is selected in the data sets panel; with no
 * selection it does nothing. It logs a usage statistic, switches the main view to the cleanse view
 * for that path, and then opens the auto cleansing wizard. The wizard works on the control panel
 * given at construction.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.cleansing.wizard.AutoCleansingWizard;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Displays the auto cleansing wizard.
 *
 */

public class AutoCleansingAction extends IconAction {

	private static final long serialVersionUID = -1679567427264697864L;

	private final AbstractTransformationControlPanel controlPanel;

	/**
	 * Creates a new action for auto cleansing.
	 */
	AutoCleansingAction(AbstractTransformationControlPanel controlPanel) {
		// The four icon file names go to IconAction; the control panel is kept so the wizard can
		// be built for it later.
		super(I18N.getGUILabel("turbo_prep.cleansing.auto"), "magic_wand_icon_16.png",
				"magic_wand_highlight_icon_16.png", "magic_wand_disabled_icon_16.png",
				"magic_wand_white_icon_16.png");
		this.controlPanel = controlPanel;
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.cleansing.auto.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DataPath dataPath = MainView.getSingleton().getDataSetsPanel().getSelectedDataPath();
		if (dataPath != null) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_OPEN);
			MainView.getSingleton().changeView(MainView.Views.CLEANSE, dataPath);

			// The wizard is created in a later event-queue task, so the current event, including
			// the view change, is handled before the dialog appears.
			SwingUtilities.invokeLater(() -> {
				AutoCleansingWizard autoCleansingWizard = new AutoCleansingWizard(PluginInitModelSimulator.getMainApplicationFrame(), controlPanel);
				autoCleansingWizard.setVisible(true);
			});
		}
	}
}
