/*
 * Logs a charts usage event, then switches the main view singleton to the charts view for the data
 * path selected in the data sets panel.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Change the view to the charts view.
 */
public class OpenChartsAction extends AbstractAction {

	private static final long serialVersionUID = 7503491360377197827L;

	/**
	 * Creates a new view 'open charts' action.
	 */
	public OpenChartsAction() {
		super(I18N.getGUILabel("model_explorer.action.charts"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.charts.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_CHARTS);
		// Logging comes first and happens even when no path is selected; in that case null is
		// passed to changeView.
		MainView.getSingleton().changeView(MainView.Views.CHARTS, MainView.getSingleton().getDataSetsPanel()
				.getSelectedDataPath());
	}
}
