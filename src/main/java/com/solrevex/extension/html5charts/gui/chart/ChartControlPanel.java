/*
 * Builds a vertical stack of collapsible configuration sections and rebuilds it whenever the event
 * distributor reports INIT_DONE or CONFIGURATION_CHANGED. Each rebuild throws away all child
 * components and creates new section panels from the shared provider, distributor and plot type
 * list. Each section is wrapped in a task pane, and a filler label at the bottom takes up the
 * leftover height. A per-instance map keyed by each section's i18n header key remembers whether
 * the user expanded or collapsed it, so that choice survives rebuilds. The color axis, z axis and
 * tooltip sections are only added when the configuration, the data or the chart provider call for
 * them.
 */
package com.solrevex.extension.html5charts.gui.chart;

import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.configuration.AbstractConfigPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.GeneralConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.LegendConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.PlotControlPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.TitleConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.TooltipConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.axis.ColorAxisConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.axis.XAxisConfigurationPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.axis.YAxisControlPanel;
import com.solrevex.extension.html5charts.gui.chart.configuration.axis.ZAxisConfigurationPanel;
import com.solrevex.gui.look.Colors;
import com.solrevex.tools.I18N;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXTaskPane;

/**
 * Container for the chart configuration controls
 *
 */
public class ChartControlPanel extends AbstractConfigPanel {

	/**
	 * Maps a section's i18n header key to its last collapsed state. The pane listeners write it
	 * and each rebuild reads it, and a stored value overrides the section's default. The map
	 * starts empty, so the first build uses the defaults given to wrapIntoCollapsiblePanel.
	 */
	private Map<String, Boolean> collapseState;

	/**
	 * Creates a new chart control panel
	 *
	 * @param provider
	 * 		a {@link ChartConfigurationProvider} used by this class to get data and configuration
	 * @param eventDistributor
	 * 		a {@link ChartConfigurationEventDistributor} to register event listeners
	 * @param availablePlotTypes
	 * 		a list of all supported plot types by the {@link com.solrevex.extension.html5charts.charts.HTML5ChartProvider}
	 * 		implementation
	 */
	public ChartControlPanel(final ChartConfigurationProvider provider,
							 final ChartConfigurationEventDistributor eventDistributor,
							 final List<String> availablePlotTypes) {
		super(provider, eventDistributor, availablePlotTypes);

		// Only these two event types rebuild the controls; any other event type leaves the current
		// sections in place.
		this.eventDistributor.registerEventListener(e -> {
			switch (e.getEventType()) {
				case INIT_DONE:
				case CONFIGURATION_CHANGED:
					updateChartControls();
					break;
				default:
					// we are not interested in other events
			}
		});

		this.collapseState = new HashMap<>();

		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());
	}


	/**
	 * Returns without touching the existing controls if either the configuration or the data is
	 * null.
	 */
	private void updateChartControls() {
		final ChartConfiguration config = provider.getConfiguration();
		final ChartData data = provider.getData();

		if (config == null || data == null) {
			return;
		}

		// Clearing all children first makes each rebuild replace the sections with new instances
		// instead of appending duplicates.
		this.removeAll();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 5, 10, 10);
		// gridy is raised before the first add, so the first section sits in row 1 and row 0 stays
		// empty. Each later add raises it again, so every component gets its own row in the order
		// added.
		gbc.gridy++;

		// The plot section is the only one passed false, so it starts expanded. The other sections
		// start collapsed unless collapseState holds a value for their key.
		add(wrapIntoCollapsiblePanel(createPlotPanel(),
				"gui.label.persistent_charts.configuration.plot.header", false), gbc);
		gbc.gridy++;
		add(wrapIntoCollapsiblePanel(createGeneralPanel(),
				"gui.label.persistent_charts.configuration.general.header", true), gbc);
		gbc.gridy++;
		add(wrapIntoCollapsiblePanel(createXAxisPanel(),
				"gui.label.persistent_charts.configuration.x_axis.header", true), gbc);
		gbc.gridy++;
		add(wrapIntoCollapsiblePanel(createYAxisPanel(),
				"gui.label.persistent_charts.configuration.y_axis.header", true), gbc);

		// The color axis section depends on both the configuration and the data, while the z axis
		// section below depends on the configuration alone.
		if (PlotConfigUtilities.INSTANCE.isColorAxisRequired(config, data)) {
			gbc.gridy++;
			add(wrapIntoCollapsiblePanel(createColorAxisPanel(),
					"gui.label.persistent_charts.configuration.color_axis.header", true), gbc);
		}

		if (PlotConfigUtilities.INSTANCE.isZAxisRequired(config)) {
			gbc.gridy++;
			add(wrapIntoCollapsiblePanel(createZAxisPanel(),
					"gui.label.persistent_charts.configuration.z_axis.header", true), gbc);
		}

		gbc.gridy++;
		add(wrapIntoCollapsiblePanel(createTitlePanel(),
				"gui.label.persistent_charts.configuration.title.header", true), gbc);
		gbc.gridy++;
		add(wrapIntoCollapsiblePanel(createLegendPanel(),
				"gui.label.persistent_charts.configuration.legend.header", true), gbc);

		// The tooltip section depends on the chart provider in the registry, not on the current
		// configuration.
		if (HTML5ChartRegistry.INSTANCE.getChartProvider().isSupportingTooltips()) {
			gbc.gridy++;
			add(wrapIntoCollapsiblePanel(createTooltipPanel(),
					"gui.label.persistent_charts.configuration.tooltip.header", true), gbc);
		}

		gbc.gridy++;
		// The last row is an empty label with weighty 1. It absorbs all remaining vertical space,
		// which keeps the sections packed at the top. weightx is still 1 from the earlier setup.
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weighty = 1;
		add(new JLabel(), gbc);

		// The components were swapped after the panel was laid out, so layout and painting must be
		// triggered again.
		revalidate();
		repaint();
	}

	private JPanel createGeneralPanel() {
		return new GeneralConfigurationPanel(provider, eventDistributor, availablePlotTypes);
	}

	private JPanel createPlotPanel() {
		return new PlotControlPanel(provider, eventDistributor, availablePlotTypes);
	}

	/**
	 * The X axis, Z axis and color axis panels are returned through their initGUI() result; the
	 * other sections are used as constructed.
	 */
	private JPanel createXAxisPanel() {
		return new XAxisConfigurationPanel(provider, eventDistributor, availablePlotTypes).initGUI();
	}

	private JPanel createYAxisPanel() {
		return new YAxisControlPanel(provider, eventDistributor, availablePlotTypes);
	}

	private JPanel createZAxisPanel() {
		return new ZAxisConfigurationPanel(provider, eventDistributor, availablePlotTypes).initGUI();
	}


	private JPanel createColorAxisPanel() {
		return new ColorAxisConfigurationPanel(provider, eventDistributor, availablePlotTypes).initGUI();
	}

	private JPanel createTitlePanel() {
		return new TitleConfigurationPanel(provider, eventDistributor, availablePlotTypes);
	}

	private JPanel createLegendPanel() {
		return new LegendConfigurationPanel(provider, eventDistributor, availablePlotTypes);
	}

	private JPanel createTooltipPanel() {
		return new TooltipConfigurationPanel(provider, eventDistributor, availablePlotTypes);
	}

	private JXTaskPane wrapIntoCollapsiblePanel(final JComponent component,
												final String i18nKey,
												final boolean initiallyCollapsed) {
		JXTaskPane collapsiblePane = new JXTaskPane(I18N.getGUIMessage(i18nKey));
		// Restores the remembered state for this key, or falls back to initiallyCollapsed.
		// Example: the user expands General (default true), the map stores false, and the next
		// rebuild shows General open.
		collapsiblePane.setCollapsed(collapseState.getOrDefault(i18nKey, initiallyCollapsed));
		collapsiblePane.setAnimated(false);
		collapsiblePane.setScrollOnExpand(true);
		collapsiblePane.add(component);
		collapsiblePane.setBackground(Colors.WHITE);
		collapsiblePane.getContentPane().setBackground(Colors.WHITE);
		// String.valueOf followed by parseBoolean turns any new value other than "true", including
		// null, into false. The usage log records the key with the expanded state, for example
		// "...general.header|true" when General is opened.
		collapsiblePane.addPropertyChangeListener("collapsed", evt -> {
			boolean collapsed = Boolean.parseBoolean(String.valueOf(evt.getNewValue()));
			collapseState.put(i18nKey, collapsed);

			ActionStatisticsCollector.getInstance().log("html5_visualization_config_ui",
					"config_group_expanded", i18nKey + "|" + !collapsed);
		});
		return collapsiblePane;
	}
}
