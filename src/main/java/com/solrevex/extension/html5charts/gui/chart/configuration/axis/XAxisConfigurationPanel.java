/*
 * Builds the x axis rows when initGUI is called. First comes a combo box of the data column names
 * headed by an empty entry; then come the regular axis rows for title, scale, direction,
 * visibility and range.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration.axis;

import com.solrevex.extension.html5charts.charts.configuration.ChartXAxisConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The x axis: its column (none: the row number) and the settings of a regular axis.
 */
public class XAxisConfigurationPanel extends AbstractAxisConfigurationPanel {

	public XAxisConfigurationPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
								   List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
	}

	public JPanel initGUI() {
		ChartXAxisConfiguration axis = provider.getConfiguration().getXAxisConfiguration();
		GridBagConstraints gbc = startRows();
		List<String> columns = new ArrayList<>();
		// The empty first entry maps to a null column both ways: a null column selects it, and
		// selecting it stores null.
		columns.add("");
		provider.getData().getAllColumns().stream().map(ChartDataColumn::getName).forEach(columns::add);
		// Unlike the other rows, a column change fires a configuration-changed event, not a
		// setting-changed one.
		addRow("x_axis.column", createComboBox(columns.toArray(new String[0]), axis.getColumn() != null ? axis.getColumn() : "",
				column -> axis.setColumn(column.isEmpty() ? null : column), eventDistributor::fireConfigurationChangedEvent), gbc);
		addRegularAxisRows(axis, gbc);
		return this;
	}
}
