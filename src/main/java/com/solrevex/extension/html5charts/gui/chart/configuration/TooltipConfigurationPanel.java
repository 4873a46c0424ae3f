/*
 * Builds the tooltip rows bound to the tooltip configuration read once from the provider: two
 * check boxes, prefix and suffix text fields, and an integer field for the value decimals. Each
 * control commits through a setter and fires a setting-changed event.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JTextField;

/**
 * The tooltip: shown or not, shared by the plots, and how its values are written.
 */
public class TooltipConfigurationPanel extends AbstractConfigPanel {

	public TooltipConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
									 List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		ChartTooltipConfiguration config = provider.getConfiguration().getTooltipConfiguration();
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		GridBagConstraints gbc = startRows();
		addRow("tooltip.enabled", createCheckBox("tooltip.enabled", config.isEnabled(), config::setEnabled, fire), gbc);
		addRow("tooltip.shared", createCheckBox("tooltip.shared", config.isShared(), config::setShared, fire), gbc);
		addRow("tooltip.value_prefix", createTextField(config.getValuePrefix(), config::setValuePrefix, fire), gbc);
		addRow("tooltip.value_suffix", createTextField(config.getValueSuffix(), config::setValueSuffix, fire), gbc);
		// The decimals are shown as text and parsed back with Integer.valueOf, and blank text
		// stores null. Text that is no integer makes the setter throw NumberFormatException, which
		// createTextField catches, so nothing is stored or fired.
		JTextField decimals = createTextField(config.getValueDecimals() != null ? String.valueOf(config.getValueDecimals()) : null,
				text -> config.setValueDecimals(text != null ? Integer.valueOf(text) : null), fire);
		// When focus leaves, the verifier keeps the text an integer from 0 to 10: "12" becomes
		// "10", "-1" becomes "0", and "abc" or "2.5" is cleared.
		ChartConfigGUIUtilities.INSTANCE.setNumericInputVerifier(decimals, 0, 10, Integer.class);
		addRow("tooltip.value_decimals", decimals, gbc);
	}
}
