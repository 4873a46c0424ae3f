/*
 * Builds the left-hand column for chart configuration, top to bottom: a title strip, a fixed
 * vertical gap, and a vertically scrolling container holding a ChartControlPanel that offers every
 * plot type. The panel keeps no state of its own. The provider and distributor passed in go
 * straight to the ChartControlPanel, which reads the current data and configuration through the
 * provider and reports edits through the distributor it shares with the chart display.
 */
package com.solrevex.extension.modelsimulator.preparation.charts;

import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.ChartControlPanel;
import com.solrevex.extension.modelsimulator.preparation.TitleComponent;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Control panel displayed for the configuration of charts.
 *
 */
class ChartsControlPanel extends JPanel {

	private static final long serialVersionUID = -3305469276076213048L;

	/**
	 * Package-private, so only code in this package can create it; ChartsPanel builds one and
	 * returns it as its left bar component.
	 */
	ChartsControlPanel(final ChartConfigurationProvider chartConfigurationProvider, final ChartConfigurationEventDistributor distributor) {
		initGUI(chartConfigurationProvider, distributor);
	}

	/**
	 * Resolved once, at class initialisation, through I18N.
	 */
	private static final String CHARTS_TITLE = I18N.getGUILabel(
			"turbo_prep.charts.title");

	private void initGUI(final ChartConfigurationProvider chartConfigurationProvider, final ChartConfigurationEventDistributor distributor) {
		setLayout(new GridBagLayout());

		// One constraints object is reused for every row; with REMAINDER gridwidth each added
		// component takes a full-width row of its own.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		// The title and the spacer get zero vertical weight, so they keep their preferred heights.
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;

		TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, this.getBackground());
		titleLabel.setTitle(CHARTS_TITLE);
		add(titleLabel, c);
		// Fixed 95-pixel gap between the title and the controls; it does not grow, because weighty
		// is still 0 here.
		add(Box.createVerticalStrut(95), c);

		// The BorderLayout CENTER slot lets the control panel fill the viewport width. Horizontal
		// scrolling is turned off, so only vertical scrolling is possible.
		JPanel controlPanelContainer = new JPanel(new BorderLayout());
		ExtendedJScrollPane containerPane = new ExtendedJScrollPane(controlPanelContainer);
		containerPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		containerPane.setBorder(null);
		// Only the scroll pane gets vertical weight, so it takes all the height left after the
		// title and the strut.
		c.weighty = 1;
		add(containerPane, c);

		ChartControlPanel chartControlPanel = new ChartControlPanel(chartConfigurationProvider, distributor, PlotConfigUtilities.INSTANCE.getAllPlotTypes());
		controlPanelContainer.add(chartControlPanel, BorderLayout.CENTER);
	}
}
