/*
 * Lists each plot of the configuration as two rows. The first is a button showing the plot's type,
 * which opens a modal dialog with the plot type selection. The second is a multi-select list of
 * all data column names, preselected with the plot's columns. A settled change of the selection
 * writes the selected names into the plot configuration and fires a configuration-changed event
 * with that plot's index. Column names and plots are read once, in the constructor.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.gui.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * The plots of the chart: per plot its type (chosen in the plot type selection) and the data columns it shows.
 */
public class PlotControlPanel extends AbstractConfigPanel {

	public PlotControlPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
							List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);
		GridBagConstraints gbc = startRows();
		List<String> columnNames = provider.getData().getAllColumns().stream().map(ChartDataColumn::getName)
				.collect(Collectors.toList());
		List<ChartPlotConfiguration> plots = provider.getConfiguration().getPlotConfigurations();
		// Each iteration captures its own plotConfig and plotIndex, so the listeners of a block
		// act only on that block's plot.
		for (int i = 0; i < plots.size(); i++) {
			ChartPlotConfiguration plotConfig = plots.get(i);
			int plotIndex = i;
			JButton typeButton = new JButton(plotConfig.getPlotType());
			typeButton.addActionListener(e -> showPlotTypeSelection(plotConfig));
			addRow("plot.type", typeButton, gbc);

			JList<String> columnList = new JList<>(columnNames.toArray(new String[0]));
			columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// Shows between one and six rows: ten columns give 6, three give 3, and no columns
			// still give 1.
			columnList.setVisibleRowCount(Math.min(6, Math.max(1, columnNames.size())));
			// A plot column missing from the data's names maps to -1 and is dropped. For columns
			// [a, zz] and names [a, b], only index 0 is selected.
			columnList.setSelectedIndices(plotConfig.getColumns().stream().mapToInt(columnNames::indexOf)
					.filter(index -> index >= 0).toArray());
			// The listener is added after the preselection, so setting the initial indices neither
			// writes nor fires.
			columnList.addListSelectionListener(e -> {
				// Writes only once the selection has settled, and only when the selected names, in
				// list order, differ from the plot's stored columns.
				if (!e.getValueIsAdjusting() && !columnList.getSelectedValuesList().equals(plotConfig.getColumns())) {
					plotConfig.setColumns(columnList.getSelectedValuesList());
					// Passes the plot's index so listeners can tell which plot changed.
					eventDistributor.fireConfigurationChangedEvent(plotIndex);
				}
			});
			addRow("plot.columns", new JScrollPane(columnList), gbc);
		}
	}

	/**
	 * Opens the plot type selection for the plot; choosing a type closes it.
	 */
	private void showPlotTypeSelection(ChartPlotConfiguration plotConfig) {
		// The dialog is modal and owned by the application frame.
		JDialog dialog = new JDialog(ApplicationFrame.getApplicationFrame(), label("plot.type"), true);
		dialog.getContentPane().add(new PlotTypeSelectionPanel(plotConfig, provider, eventDistributor, availablePlotTypes),
				BorderLayout.CENTER);
		// Escape is bound in the focused-window input map, so it reaches this action wherever the
		// focus lies in the dialog.
		dialog.getRootPane().getActionMap().put("CANCEL", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "CANCEL");
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// Because the dialog is modal, this call returns only after the dialog is disposed.
		dialog.setVisible(true);
	}
}
