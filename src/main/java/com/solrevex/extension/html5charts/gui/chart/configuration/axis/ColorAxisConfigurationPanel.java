/*
 * Builds the color axis rows when initGUI is called; the constructor adds none. The rows are a
 * coloring type combo box, a logarithmic check box and the min and max range rows, each writing
 * into the color axis configuration and firing a setting-changed event.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration.axis;

import com.solrevex.extension.html5charts.charts.configuration.ChartColorAxisConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JPanel;

/**
 * The color axis: gradient or bins, its scale and range.
 */
public class ColorAxisConfigurationPanel extends AbstractAxisConfigurationPanel {

	public ColorAxisConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
									   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
	}

	/**
	 * Reads the color axis configuration at this call, fills the panel and returns it.
	 */
	public JPanel initGUI() {
		ChartColorAxisConfiguration axis = provider.getConfiguration().getColorAxisConfiguration();
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		GridBagConstraints gbc = startRows();
		// Fires only when the chosen coloring type differs from the last one.
		addRow("color_axis.coloring_type", createComboBox(ChartColorAxisConfiguration.ColoringType.values(),
				axis.getColoringType(), axis::setColoringType, fire), gbc);
		addRow("axis.logarithmic", createCheckBox("axis.logarithmic", axis.isLogarithmic(), axis::setLogarithmic, fire), gbc);
		addRangeRows(axis, gbc);
		return this;
	}
}
