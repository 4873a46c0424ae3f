/*
 * Builds the title rows, each bound to the title configuration read once from the provider. It
 * adds an enabled check box, then title and subtitle text fields, each followed by a nested style
 * panel, and last a horizontal alignment combo box. Plain controls write through a setter and fire
 * a setting-changed event. The style panels get their style object plus the provider and
 * distributor, and they handle their own updates.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartTitleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

/**
 * The chart's title and subtitle with their styles and alignment.
 */
public class TitleConfigurationPanel extends AbstractConfigPanel {

	public TitleConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
								   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		ChartTitleConfiguration config = provider.getConfiguration().getTitleConfiguration();
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		GridBagConstraints gbc = startRows();
		addRow("title.enabled", createCheckBox("title.enabled", config.isEnabled(), config::setEnabled, fire), gbc);
		// Committed on Enter or on a lasting focus loss; blank text stores null, and text equal to
		// the last committed one fires nothing.
		addRow("title.title", createTextField(config.getTitle(), config::setTitle, fire), gbc);
		addRow("title.title_style", new TextStyleConfigurationPanel(-1, config.getTitleStyle(), provider, eventDistributor,
				availablePlotTypes), gbc);
		addRow("title.subtitle", createTextField(config.getSubTitle(), config::setSubTitle, fire), gbc);
		addRow("title.subtitle_style", new TextStyleConfigurationPanel(-1, config.getSubTitleStyle(), provider,
				eventDistributor, availablePlotTypes), gbc);
		// Choosing the alignment already selected writes and fires nothing, because the combo box
		// compares each pick with the last one.
		addRow("title.alignment", createComboBox(HorizontalAlignment.values(), config.getHorizontalAlignment(),
				config::setHorizontalAlignment, fire), gbc);
	}
}
