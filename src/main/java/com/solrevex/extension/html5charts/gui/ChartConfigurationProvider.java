package com.solrevex.extension.html5charts.gui;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;

/**
 * Hands the chart panels the data and the configuration they show and edit.
 */
public interface ChartConfigurationProvider {

	/**
	 * @return the data of the chart, or {@code null} while there is none
	 */
	ChartData getData();

	/**
	 * @return the configuration of the chart, or {@code null} while there is none
	 */
	ChartConfiguration getConfiguration();
}
