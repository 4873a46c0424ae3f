/*
 * Builds the legend rows, each bound to the legend configuration read once from the provider: an
 * enabled check box, a title field, three combo boxes of enum values and a nested text style
 * panel. Each control writes through a setter and fires a setting-changed event. The combo boxes
 * fire only when the chosen item differs from the last one, and the title field fires only when
 * its text changed.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartLegendConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

/**
 * The legend: shown or not, its title, layout, position and text style.
 */
public class LegendConfigurationPanel extends AbstractConfigPanel {

	public LegendConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
									List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		ChartLegendConfiguration config = provider.getConfiguration().getLegendConfiguration();
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		GridBagConstraints gbc = startRows();
		addRow("legend.enabled", createCheckBox("legend.enabled", config.isEnabled(), config::setEnabled, fire), gbc);
		// The title is committed on Enter or when focus leaves for good; text that is blank after
		// trimming is stored as null.
		addRow("legend.title", createTextField(config.getTitle(), config::setTitle, fire), gbc);
		addRow("legend.layout", createComboBox(ChartLegendConfiguration.Layout.values(), config.getLayout(),
				config::setLayout, fire), gbc);
		addRow("legend.horizontal_alignment", createComboBox(HorizontalAlignment.values(), config.getHorizontalAlignment(),
				config::setHorizontalAlignment, fire), gbc);
		addRow("legend.vertical_alignment", createComboBox(VerticalAlignment.values(), config.getVerticalAlignment(),
				config::setVerticalAlignment, fire), gbc);
		// The style row is a whole nested panel, handed the legend's style object together with
		// the same provider and distributor rather than a setter and a runnable.
		addRow("legend.style", new TextStyleConfigurationPanel(-1, config.getStyle(), provider, eventDistributor,
				availablePlotTypes), gbc);
	}
}
