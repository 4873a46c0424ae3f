/*
 * Shows a chart of the selected data path in the preparation tool's main view, with the
 * configuration controls in the left bar and a cancel action in the action bar. The fields data
 * and chartConfig hold the current state, and an anonymous ChartConfigurationProvider reads them
 * back on each call. A distributor backed by one shared EventListenerList links the control panel
 * with each display panel. updateDataPath fills the fields and fires a change event, and cleanUp
 * disposes the display panel.
 */
package com.solrevex.extension.modelsimulator.preparation.charts;

import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.ChartDisplayPanel;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.repository.PersistentContentMapperStore;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * This panel displays charts.
 *
 *
 */
public class ChartsPanel extends JPanel implements ViewProvider {

	private static final long serialVersionUID = -4609630178001772647L;

	private static final String CANCEL_ACTION_KEY = I18N.getGUILabel(
			"turbo_prep.charts.action.cancel");

	private ActionBar actionBar;

	private final MainView mainView;

	private ChartsControlPanel chartsControlPanel;

	/**
	 * Cancel drops the chart data reference and then asks the main view to cancel; the
	 * configuration and the last hash are kept.
	 */
	private class CancelAction extends AbstractAction {

		private static final long serialVersionUID = -5253815946201411277L;

		CancelAction() {
			super(CANCEL_ACTION_KEY);
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel(
					"turbo_prep.charts.action.cancel.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			data = null;
			mainView.cancel();
		}
	}

	/**
	 * Current chart data: null until updateDataPath runs, and null again after cancel.
	 */
	private ChartData data;

	/**
	 * Starts as an empty configuration, so the provider never returns null before the first data
	 * path is shown.
	 */
	private ChartConfiguration chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();

	private ChartConfigurationEventDistributor distributor;

	/**
	 * Hash of the data that the current chartConfig was suggested for. It starts null, so the
	 * first update always builds a suggestion.
	 */
	private String lastDataHash;

	private ChartConfigurationProvider chartConfigurationProvider;

	private ChartDisplayPanel chartDisplayPanel;

	/**
	 * Creates a new component which displays charts
	 *
	 * @param mainView the preparation tool's main view
	 */
	public ChartsPanel(MainView mainView) {
		this.mainView = mainView;
		initGUI();
	}


	private void initGUI() {
		actionBar = new ActionBar();

		actionBar.addAction(CANCEL_ACTION_KEY, new CancelAction(), true);
		actionBar.setActionEnabled(CANCEL_ACTION_KEY, true);


		this.setBackground(Color.WHITE);
		this.setLayout(new BorderLayout());

		// The distributor is a lambda that returns this single list, so every component given this
		// distributor registers and fires on the same listeners.
		final EventListenerList listenerList = new EventListenerList();
		this.distributor = () -> listenerList;

		// The provider reads the fields on each call, so consumers always see the latest data and
		// configuration rather than values captured at construction.
		chartConfigurationProvider = new ChartConfigurationProvider() {

			@Override
			public ChartData getData() {
				return getDataPathData();
			}

			@Override
			public ChartConfiguration getConfiguration() {
				return getDataPathChartConfiguration();
			}
		};

		// Created once here; getLeftBarComponent returns this same instance.
		chartsControlPanel = new ChartsControlPanel(chartConfigurationProvider, distributor);
	}

	/**
	 * Update the chart cardview. Displays the newly selected data path
	 *
	 * @param selectedDataPath which Data Path was selected
	 */
	public void updateDataPath(DataPath selectedDataPath) {
		// A new display panel is built on each call and placed in the BorderLayout center.
		chartDisplayPanel = new ChartDisplayPanel(chartConfigurationProvider, distributor);
		this.add(chartDisplayPanel, BorderLayout.CENTER);

		ExampleSet exampleSet = selectedDataPath.getCurrentExampleSet();
		data = ChartDataAdapterFactory.INSTANCE.forObject(exampleSet);

		// A new suggested configuration is built only when this hash differs from the previous
		// one. For example, selecting A then A again keeps the first configuration along with the
		// user's edits. Selecting A, then B, then A rebuilds it each time, because each hash
		// differs from the one before.
		String newHash = PersistentContentMapperStore.INSTANCE.createHash(data);
		if(!newHash.equals(lastDataHash)){
			// The suggestion considers all plot types. It takes the data path name as its title
			// but disables the title, so the title is not shown.
			chartConfig = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(data, false, PlotConfigUtilities.INSTANCE.getAllPlotTypes());
			chartConfig.getTitleConfiguration().setTitle(selectedDataPath.getDataName());
			chartConfig.getTitleConfiguration().setEnabled(false);
			lastDataHash = newHash;
		}
		// Fired whether or not the configuration was replaced, so listeners pick up the new data
		// even when the old configuration is kept.
		distributor.fireConfigurationChangedEvent();
	}

	private ChartData getDataPathData() {
		return data;
	}

	private ChartConfiguration getDataPathChartConfiguration() {
		return chartConfig;
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public Component getLeftBarComponent() {
		return chartsControlPanel;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	/**
	 * Removes and disposes the display panel and nulls the field, so a second call does nothing;
	 * the data and configuration stay for the next update.
	 */
	@Override
	public void cleanUp() {
		if (chartDisplayPanel != null) {
			this.remove(chartDisplayPanel);
			chartDisplayPanel.disposeChartPanel();
			chartDisplayPanel = null;
		}
	}

}
