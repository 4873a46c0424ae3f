// Stand-in for the SolreVex Studio core: a panel showing the plotter its settings name (no settings controls here).
package com.solrevex.gui.plotter;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PlotterPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final PlotterConfigurationModel settings;

	public PlotterPanel(PlotterConfigurationModel settings) {
		super(new BorderLayout());
		this.settings = settings;
		settings.addPlotterChangedListener(this::showPlotter);
		showPlotter();
	}

	public PlotterConfigurationModel getPlotterSettings() {
		return settings;
	}

	private void showPlotter() {
		removeAll();
		if (settings.getPlotter() != null) {
			add(settings.getPlotter().getPlotter(), BorderLayout.CENTER);
		}
		revalidate();
	}
}
