package com.solrevex.extension.html5charts.gui.chart;

import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;

import javax.swing.JComponent;

/**
 * Interface for implementing chart gui context
 * 
 *
 */
public interface ChartGUI {

	/**
	 * Sets the chart description to the gui
	 *
	 * @param chartDescription
	 * 			the chart description container
	 * @param fullRefresh
	 * 			should the chart be destroyed and recreated
	 */
	void setChartDescription(HTML5ChartDescriptionContainer chartDescription, boolean fullRefresh);

	/**
	 * Shows the given error message.
	 *
	 * @param message
	 * 			the error message to be displayed
	 */
	void setError(String message);

	/**
	 * Returns a GUI component that can be embedded into any standard GUI.
	 *
	 * @return the component
	 */
	JComponent getComponent();

	/**
	 * Disposes the {@link ChartGUI chart gui}
	 */
	void disposeGUI();

	/**
	 * Adds the {@link ChartEventCallbackHandler} to the {@link ChartGUI}
	 */
	void setChartEventCallbackHandler(ChartEventCallbackHandler chartEventCallbackHandler);
}
