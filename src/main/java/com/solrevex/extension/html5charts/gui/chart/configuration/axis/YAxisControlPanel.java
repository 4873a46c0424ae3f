/*
 * Builds, in its constructor, one block per y axis in the configuration: a label row with the axis
 * id, then that axis's regular rows. All blocks share one constraints object, so they stack one
 * after another down the grid.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration.axis;

import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JLabel;

/**
 * The y axes, one after the other under their ids.
 */
public class YAxisControlPanel extends AbstractAxisConfigurationPanel {

	public YAxisControlPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
							 List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		GridBagConstraints gbc = startRows();
		// With no y axes, the panel keeps its layout but holds no rows.
		for (ChartYAxisConfiguration axis : provider.getConfiguration().getYAxisConfigurations()) {
			addRow("y_axis.id", new JLabel(axis.getId()), gbc);
			addRegularAxisRows(axis, gbc);
		}
	}
}
