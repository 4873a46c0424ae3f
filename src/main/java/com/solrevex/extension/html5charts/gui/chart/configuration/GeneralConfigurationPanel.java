/*
 * Builds four rows that edit the chart's general configuration in place: two check boxes, a combo
 * box of the zoom types and a printing check box. Each control starts from the configuration's
 * current value, writes a new value through the matching setter and then fires a setting-changed
 * event. The configuration object is read once, so every control keeps writing to that same
 * object.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

/**
 * The chart-wide settings: inverted axes, polar, zoom and printing.
 */
public class GeneralConfigurationPanel extends AbstractConfigPanel {

	public GeneralConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
									 List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		ChartGeneralConfiguration config = provider.getConfiguration().getGeneralConfiguration();
		// One runnable is shared by all rows, so every change on this panel is reported as a
		// setting change with no plot index.
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		// Must come before the first addRow, because it sets the grid layout and starts the row
		// counter at zero.
		GridBagConstraints gbc = startRows();
		addRow("general.inverted", createCheckBox("general.inverted", config.isInverted(), config::setInverted, fire), gbc);
		addRow("general.polar", createCheckBox("general.polar", config.isPolar(), config::setPolar, fire), gbc);
		addRow("general.zoom_type", createComboBox(ChartGeneralConfiguration.ZoomType.values(), config.getZoomType(),
				config::setZoomType, fire), gbc);
		addRow("general.optimized_for_printing", createCheckBox("general.optimized_for_printing",
				config.isOptimizedForPrinting(), config::setOptimizedForPrinting, fire), gbc);
	}
}
