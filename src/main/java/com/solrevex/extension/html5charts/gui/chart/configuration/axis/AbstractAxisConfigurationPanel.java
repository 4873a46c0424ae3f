/*
 * Base of the axis panels. It adds rows to a panel whose subclass has already started its rows
 * with startRows. addRangeRows makes minimum and maximum number fields for any axis configuration.
 * addRegularAxisRows adds title, logarithmic, reversed and visible rows for a regular axis, then
 * the range rows. Every row writes into the axis or its style configuration and fires a
 * setting-changed event.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration.axis;

import com.solrevex.extension.html5charts.charts.configuration.ChartAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisStyleConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.configuration.AbstractConfigPanel;

import java.awt.GridBagConstraints;
import java.util.List;

/**
 * Base of the axis panels: the rows of an axis's range and, for a regular axis, its title, scale and direction.
 */
abstract class AbstractAxisConfigurationPanel extends AbstractConfigPanel {

	AbstractAxisConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
								   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
	}

	/**
	 * Each bound is stored as null when its field is left blank. Text that is no number is not
	 * stored, and the number field's verifier clears it when focus leaves.
	 */
	void addRangeRows(ChartAxisConfiguration axis, GridBagConstraints gbc) {
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		addRow("axis.min_value", createNumberField(axis.getMinValue(), axis::setMinValue, fire), gbc);
		addRow("axis.max_value", createNumberField(axis.getMaxValue(), axis::setMaxValue, fire), gbc);
	}

	/**
	 * The caller passes the constraints from its own startRows, so these rows continue below its
	 * earlier rows. Title, reversed and visible live in the style configuration, while logarithmic
	 * lives on the axis itself.
	 */
	void addRegularAxisRows(ChartRegularAxisConfiguration axis, GridBagConstraints gbc) {
		Runnable fire = eventDistributor::fireSettingChangedEvent;
		ChartRegularAxisStyleConfiguration style = axis.getStyleConfiguration();
		addRow("axis.title", createTextField(style.getTitle(), style::setTitle, fire), gbc);
		addRow("axis.logarithmic", createCheckBox("axis.logarithmic", axis.isLogarithmic(), axis::setLogarithmic, fire), gbc);
		addRow("axis.reversed", createCheckBox("axis.reversed", style.isReversed(), style::setReversed, fire), gbc);
		addRow("axis.visible", createCheckBox("axis.visible", style.isVisible(), style::setVisible, fire), gbc);
		// The range rows come last, after the style rows.
		addRangeRows(axis, gbc);
	}
}
