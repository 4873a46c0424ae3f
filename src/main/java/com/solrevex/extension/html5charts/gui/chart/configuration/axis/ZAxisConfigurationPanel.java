/*
 * Builds the z axis rows when initGUI is called: the regular axis rows for title, logarithmic,
 * reversed, visible and range, bound to the z axis configuration, each firing a setting-changed
 * event.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration.axis;

import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.util.List;

import javax.swing.JPanel;

/**
 * The z axis of 3D plots.
 */
public class ZAxisConfigurationPanel extends AbstractAxisConfigurationPanel {

	public ZAxisConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
								   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
	}

	public JPanel initGUI() {
		// startRows runs as the argument, so the layout is set before the first row is added.
		addRegularAxisRows(provider.getConfiguration().getZAxisConfiguration(), startRows());
		return this;
	}
}
